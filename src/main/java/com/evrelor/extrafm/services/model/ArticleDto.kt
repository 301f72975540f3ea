/*
 * Article model that Android can pass between components by writing it into a Parcel. It is
 * written field by field in declaration order and read back in the same order by the secondary
 * constructor. Any null string read back becomes an empty string.
 */
package com.evrelor.extrafm.services.model

import android.os.Parcel
import android.os.Parcelable

data class ArticleDto(
  val id: Int,
  val author_id: Int,
  val category_id: String,
  val title: String,
  val excerpt: String,
  val body: String,
  val image: String,
  val image_url: String,
  val slug: String,
  val meta_description: String,
  val meta_keywords: String,
  val status: String,
  val featured: Int,
  val created_at: Int,
  val updated_at: Int
) : Parcelable {
  /**
   * Reads values in exactly the order writeToParcel writes them; reordering either side shifts
   * every later field.
   */
  constructor(parcel: Parcel) : this(
    parcel.readInt(),
    parcel.readInt(),
    parcel.readString() ?: "",
    parcel.readString() ?: "",
    parcel.readString() ?: "",
    parcel.readString() ?: "",
    parcel.readString() ?: "",
    parcel.readString() ?: "",
    parcel.readString() ?: "",
    parcel.readString() ?: "",
    parcel.readString() ?: "",
    parcel.readString() ?: "",
    parcel.readInt(),
    parcel.readInt(),
    parcel.readInt()
  ) {
  }

  /**
   * Any field added here must also be read at the same position in the Parcel constructor.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(id)
    parcel.writeInt(author_id)
    parcel.writeString(category_id)
    parcel.writeString(title)
    parcel.writeString(excerpt)
    parcel.writeString(body)
    parcel.writeString(image)
    parcel.writeString(image_url)
    parcel.writeString(slug)
    parcel.writeString(meta_description)
    parcel.writeString(meta_keywords)
    parcel.writeString(status)
    parcel.writeInt(featured)
    parcel.writeInt(created_at)
    parcel.writeInt(updated_at)
  }

  /**
   * Returns 0 because no file descriptors are written.
   */
  override fun describeContents(): Int {
    return 0
  }

  /**
   * Naming the companion CREATOR exposes the static CREATOR field that Android looks up when it
   * rebuilds parcelled objects.
   */
  companion object CREATOR : Parcelable.Creator<ArticleDto> {
    override fun createFromParcel(parcel: Parcel): ArticleDto {
      return ArticleDto(parcel)
    }

    /**
     * Returns an array of nulls for the framework to fill.
     */
    override fun newArray(size: Int): Array<ArticleDto?> {
      return arrayOfNulls(size)
    }
  }
}
