/*
 * Builds ShowsViewModel from the given dependencies whatever class is requested; the unchecked
 * cast assumes the caller asks for ShowsViewModel.
 */
package com.evrelor.extrafm.shows

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.evrelor.extrafm.services.network.contract.ApiService

class ShowsViewModelFactory(
  private val apiService: ApiService,
  private val showsRepository: ShowsRepository
) : ViewModelProvider.Factory {
  override fun <T : ViewModel> create(modelClass: Class<T>): T {
    return ShowsViewModel(apiService, showsRepository) as T
  }
}
