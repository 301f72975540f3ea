/*
 * Presenter contract whose single method, cleanUp, destroys the presenter.
 */
package com.evrelor.extrafm.root.contract

interface BasePresenter {

  /**
   * Destroying presenter.
   */
  fun cleanUp()
}
