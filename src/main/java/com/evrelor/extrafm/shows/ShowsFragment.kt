/*
 * Screen that lists radio shows. onCreate builds ShowsViewModel through the factory, using the API
 * service and the shared repository, and starts observing showsList. onViewCreated then calls
 * loadShows and attaches the adapter. Each list the view model publishes refills the adapter and
 * toggles the no-data text.
 */
package com.evrelor.extrafm.shows

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evrelor.extrafm.R
import com.evrelor.extrafm.root.Constants
import com.evrelor.extrafm.services.network.contract.ApiService
import com.evrelor.extrafm.shows.contract.ShowsView

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

class ShowsFragment : Fragment(), ShowsView {
  private lateinit var showsViewModel: ShowsViewModel
  private val showAdapter = ShowsAdapter()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    showsViewModel = ViewModelProviders.of(
      this,
      ShowsViewModelFactory(ApiService.apiService, ShowsRepository)
    )[ShowsViewModel::class.java]
    // A non-empty list clears the adapter and re-inserts every show one at a time. An empty or
    // null list skips the clear and shows the no-data text instead.
    showsViewModel.showsList.observe(this) { shows ->
      val noShows = shows == null || shows.isEmpty()
      if (!noShows) {
        showAdapter.flashData()
      }
      toggleNoDataView(noShows)

      shows?.forEach { show ->
        showAdapter.insertSingle(show)
      }
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return inflater.inflate(R.layout.fragment_shows, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // The list is loaded before the RecyclerView is attached; observed results still reach the
    // adapter because setupRecyclerView sets this same instance.
    showsViewModel.loadShows()
    setupRecyclerView()
  }

  override fun allowBackPressed() = true

  override fun getScreenId() = Constants.SCREEN_SHOWS

  override fun getScreenTitleId() = R.string.screen_title_shows

  override fun toggleNoDataView(show: Boolean) {
    // requireView throws if the fragment has no view when the posted block runs.
    activity?.runOnUiThread {
      val textViewNoData = requireView().findViewById<TextView>(R.id.textViewNoShows)
      textViewNoData?.visibility = if (show) View.VISIBLE else View.GONE
    }
  }

  /**
   * Returns null when the layout has no view with this id; the caller ignores the return value.
   */
  private fun setupRecyclerView(): RecyclerView? {
    return requireView().findViewById<RecyclerView?>(R.id.recyclerViewShows)?.apply {
      layoutManager = LinearLayoutManager(context)
      // The list's own size does not change with its contents, so RecyclerView can skip
      // re-measuring it on inserts.
      setHasFixedSize(true)
      itemAnimator = DefaultItemAnimator()
      OverScrollDecoratorHelper.setUpOverScroll(this, OverScrollDecoratorHelper.ORIENTATION_VERTICAL)
      adapter = showAdapter
    }
  }
}
