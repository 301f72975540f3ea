/*
 * Shows a list of ShowDto items in a RecyclerView using two row layouts, big and small, chosen per
 * item. getItemViewType maps each show's type to an int, onCreateViewHolder inflates the matching
 * layout, and the holder keeps that int so bindShow fills only views that exist in that layout.
 * The adapter owns its list and changes it only through flashData and insertSingle, which both
 * notify RecyclerView. Host images are loaded with Glide.
 */
package com.evrelor.extrafm.shows

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.evrelor.extrafm.R
import com.evrelor.extrafm.extensions.inflate
import com.evrelor.extrafm.services.network.model.ImagePosition
import com.evrelor.extrafm.services.network.model.ShowDto
import com.evrelor.extrafm.services.network.model.ShowType

class ShowsAdapter : RecyclerView.Adapter<ShowsAdapter.ShowViewHolder>() {
  /**
   * RecyclerView indexes into this list by position, so it must only change through methods that
   * also send a notify call.
   */
  private val shows = ArrayList<ShowDto>()

  /**
   * viewType is stored at creation because the inflated layout depends on it, and binding must
   * look up ids from that same layout.
   */
  inner class ShowViewHolder(
    private val mView: View,
    private val viewType: Int
  ) : RecyclerView.ViewHolder(mView) {
    fun bindShow(show: ShowDto) {
      when (viewType) {
        BIG_TYPE -> bindBigShow(show, mView)
        SMALL_TYPE -> bindSmallShow(show, mView)
      }
    }

    private fun bindBigShow(show: ShowDto, mView: View) {
      val textViewTitle = mView.findViewById<TextView>(R.id.textViewTitle)
      val imageLeft = mView.findViewById<ImageView>(R.id.imageShowHostLeft)
      val imageRight = mView.findViewById<ImageView>(R.id.imageShowHostRight)

      textViewTitle.text = show.title
      // Rows are recycled, so both branches set the bias and both image visibilities; otherwise a
      // row reused from a RIGHT show would keep its right-aligned title. For example, RIGHT gives
      // bias 1.0, which pushes the title to the end, shows the right image and hides the left one.
      if (show.imagePosition == ImagePosition.RIGHT) {
        // The params are assigned back to the view, which makes it apply the changed bias.
        textViewTitle.layoutParams = (textViewTitle.layoutParams as ConstraintLayout.LayoutParams).apply { horizontalBias = 1.0f }
        imageLeft.visibility = View.GONE
        imageRight.visibility = View.VISIBLE
        Glide.with(mView.context).load(show.hostImageUrl).into(imageRight)
      } else { // Default Left
        imageLeft.visibility = View.VISIBLE
        imageRight.visibility = View.GONE
        textViewTitle.layoutParams = (textViewTitle.layoutParams as ConstraintLayout.LayoutParams).apply { horizontalBias = 0f }
        Glide.with(mView.context).load(show.hostImageUrl).into(imageLeft)
      }

      // In the big layout the schedule texts are always assigned, so a null value clears any text
      // left from a recycled row.
      val primaryScheduleTitle = mView.findViewById<TextView>(R.id.textViewTitlePrimary)
      primaryScheduleTitle.text = show.schedulePrimaryTitle

      val primaryScheduleSubtitle = mView.findViewById<TextView>(R.id.textViewSubtitlePrimary)
      primaryScheduleSubtitle.text = show.schedulePrimarySubtitle

      val secondaryScheduleTitle = mView.findViewById<TextView>(R.id.textViewTitleSecondary)
      secondaryScheduleTitle.text = show.scheduleSecondaryTitle

      val secondaryScheduleSubtitle = mView.findViewById<TextView>(R.id.textViewSubtitleSecondary)
      secondaryScheduleSubtitle.text = show.scheduleSecondarySubtitle
    }

    private fun bindSmallShow(show: ShowDto, mView: View) {
      val textViewTitle = mView.findViewById<TextView>(R.id.textViewTitle)
      // The small layout always aligns the title to the end, whatever imagePosition is.
      textViewTitle.layoutParams = (textViewTitle.layoutParams as ConstraintLayout.LayoutParams).apply { horizontalBias = 1.0f }
      val imageShow = mView.findViewById<ImageView>(R.id.imageShow)
      Glide.with(mView.context).load(show.hostImageUrl).into(imageShow)

      textViewTitle.text = show.title
      val primaryScheduleTitle = mView.findViewById<TextView>(R.id.textViewTitlePrimary)
      // Null or blank text hides the view, so "  " gives GONE. The VISIBLE in the else branch
      // restores a view that an earlier show hid in a recycled row.
      if (show.schedulePrimaryTitle.isNullOrBlank()) {
        primaryScheduleTitle.visibility = View.GONE
      } else {
        primaryScheduleTitle.visibility = View.VISIBLE
        primaryScheduleTitle.text = show.schedulePrimaryTitle
      }

      val primaryScheduleSubtitle = mView.findViewById<TextView>(R.id.textViewSubtitlePrimary)
      if (show.schedulePrimarySubtitle.isNullOrBlank()) {
        primaryScheduleSubtitle.visibility = View.GONE
      } else {
        primaryScheduleSubtitle.visibility = View.VISIBLE
        primaryScheduleSubtitle.text = show.schedulePrimarySubtitle
      }

      val secondaryScheduleTitle = mView.findViewById<TextView>(R.id.textViewTitleSecondary)
      if (show.scheduleSecondaryTitle.isNullOrBlank()) {
        secondaryScheduleTitle.visibility = View.GONE
      } else {
        secondaryScheduleTitle.visibility = View.VISIBLE
        secondaryScheduleTitle.text = show.scheduleSecondaryTitle
      }

      val secondaryScheduleSubtitle = mView.findViewById<TextView>(R.id.textViewSubtitleSecondary)
      if (show.scheduleSecondarySubtitle.isNullOrBlank()) {
        secondaryScheduleSubtitle.visibility = View.GONE
      } else {
        secondaryScheduleSubtitle.visibility = View.VISIBLE
        secondaryScheduleSubtitle.text = show.scheduleSecondarySubtitle
      }
    }
  }

  /**
   * Any type other than SMALL_TYPE falls back to the big layout.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShowViewHolder {
    val layout = when (viewType) {
      SMALL_TYPE -> R.layout.item_show_small
      else -> R.layout.item_show_big
    }
    return ShowViewHolder(
      parent.inflate(layout),
      viewType
    )
  }

  override fun getItemViewType(position: Int): Int {
    // A null showType is treated as BIG, so only an explicit SMALL gives the small row.
    return if ((shows[position].showType ?: ShowType.BIG) == ShowType.SMALL) {
      SMALL_TYPE
    } else {
      BIG_TYPE
    }
  }

  override fun getItemCount(): Int = shows.size

  override fun onBindViewHolder(holder: ShowViewHolder, position: Int) {
    holder.bindShow(shows[position])
  }

  /**
   * Removes all rows and forces a full rebind.
   */
  fun flashData() {
    shows.clear()
    notifyDataSetChanged()
  }

  /**
   * Appends at the end and reports a single insertion, so DefaultItemAnimator can animate each row
   * as it arrives.
   */
  fun insertSingle(show: ShowDto) {
    shows.add(show)
    notifyItemInserted(shows.indexOf(show))
  }
}

/**
 * These ints are returned by getItemViewType and kept by each holder to choose its layout and
 * binder.
 */
private const val BIG_TYPE = 0

private const val SMALL_TYPE = 1
