/*
 * Process-wide singleton that holds the app's shared constants and in-memory state. The constants
 * cover shop item types, credit price tiers, request result codes, chat connection states, and the
 * action and extra keys passed through broadcast intents. The state is the current user, owned
 * item IDs, shop catalogs, chat messages, song history and levels, kept as mutable fields that
 * other code reads and replaces directly. The user starts as a placeholder built from the first
 * hard-coded level, so readers get a usable object before real data arrives.
 */
package com.evrelor.extrafm.services

import com.evrelor.extrafm.database.model.UserDb
import com.evrelor.extrafm.root.ExtraApp
import com.evrelor.extrafm.services.network.contract.ApiService
import com.evrelor.extrafm.services.network.model.ChatMessageDto
import com.evrelor.extrafm.services.network.model.LevelDto
import com.evrelor.extrafm.services.network.model.ShopGroupDto
import com.evrelor.extrafm.services.network.model.SongDto
import com.evrelor.extrafm.shop.model.AvatarDto
import com.evrelor.extrafm.shop.model.StickerDto
import com.evrelor.extrafm.shop.model.TicketDto

object ExtraDataService {

  const val SHOP_TYPE_STICKER = 1
  const val SHOP_TYPE_AVATAR  = 2
  const val SHOP_TYPE_TICKET  = 3

  /**
   * Prices are strings with two trailing zeros; convertAmountToCredits strips them before
   * comparing with a paid amount, and each price pairs with the CREDIT_AMOUNT of the same size.
   */
  const val CREDIT_PRICE_SMALL  = "1000"// removeSuffix('00')
  const val CREDIT_PRICE_MEDIUM = "5000"
  const val CREDIT_PRICE_LARGE  = "10000"
  const val CREDIT_AMOUNT_SMALL  = 500
  const val CREDIT_AMOUNT_MEDIUM = 3000
  const val CREDIT_AMOUNT_LARGE  = 7500

  /**
   * Plain Int result codes shared by requests and their callers, so each value must stay distinct.
   */
  const val REQUEST_OK       =  0
  const val REQUEST_NOT_OK   =  1
  const val REQUEST_EXCEPTION = 2
  const val REQUEST_NOT_VERIFIED = 3

  const val CHAT_CONNECTED      = 1
  const val CHAT_DISCONNECTED   = 0

  // BroadcastReceivers
  const val INTENT_FILTER_SHOP_DATA_FETCHED = "shop-data-fetched"
  const val INTENT_FILTER_SHOP_ITEM_PURCHASED = "shop-item-purchased"
  /* Tells fragments that user data is updated */
  const val INTENT_FILTER_USER_UPDATED = "user-updated"
  const val INTENT_FILTER_SONG_PURCHASED = "song-purchased"
  const val INTENT_FILTER_MULTIPLE_SONGS_PURCHASED = "multiple-songs-purchased"
  const val INTENT_FILTER_GOT_SONG_META = "got-song-metadata"
  const val INTENT_FILTER_CHAT_CONNECTION_CHANGED = "chat-connection-changed"
  const val INTENT_FILTER_CLICKED_PLAYLIST_ENTRY = "clicked-playlist-entry"
  const val INTENT_PLAYLIST_VISIBILITY_CHANGED = "playlist-visibility-changed"
  const val INTENT_FILTER_CLICKED_SOCIAL_ENTRY = "clicked-social-entry"

  // Intent Extras
  const val EXTRA_SONG_AUTHOR = "song-author"
  const val EXTRA_SONG_TITLE = "song-title"
  const val EXTRA_SONG_ID = "song-id"
  const val EXTRA_SONG_IDS = "song-ids"
  const val EXTRA_SONG_PURCHASED = "song-is-purchased"
  const val EXTRA_SONG_PRICE = "song-price"
  const val EXTRA_PLAYLIST_VISIBLE = "is-active"
  const val EXTRA_CHAT_CONNECTION = "chat-connection"
  const val EXTRA_SOCIAL_URL = "social-url"

  // Must be initialized before user, which reads it in generateEmptyUser()
  val tempLevels: List<LevelDto> = listOf(
    LevelDto(1, "Extra Baby", 0, 500000),
    LevelDto(2, "Extra Kid", 500001, 1000000),
    LevelDto(3, "Extra Class", 1000001, 2500000),
    LevelDto(4, "Extra Legend", 2500001, 10000000)
  )
  /**
   * Creating this object calls generateEmptyUser, which reads ExtraApp.sharedPrefs, so that must
   * be usable before anything first touches ExtraDataService.
   */
  var user = generateEmptyUser()
  var userOwnedItems: ArrayList<Int> = ArrayList()
  var shopGroups: ArrayList<ShopGroupDto> = ArrayList()
  var stickers: ArrayList<StickerDto> = ArrayList()
  var avatars: ArrayList<AvatarDto> = ArrayList()
  var tickets: ArrayList<TicketDto> = ArrayList()
  val chatMessages: ArrayList<ChatMessageDto> = ArrayList()
  /**
   * 10 is only the initial capacity; the list does not cap how many songs it holds.
   */
  val mSongHistory: ArrayList<SongDto> = ArrayList(10)
  var mCurrentSong: SongDto? = null
  val mLevels: ArrayList<LevelDto> = ArrayList(5)

  /**
   * Generate an empty user to prevent null pointers.
   */
  fun generateEmptyUser(): UserDb {
    // Builds the placeholder with the unknown-user ID, blank text fields, the default avatar IDs
    // and image, level fields copied from tempLevels[0], and zeros elsewhere.
    return UserDb(
      ExtraApp.sharedPrefs.UNKNOWN_USER_ID, "", "", "", "", "", "", 0,
      "", ApiService.DEFAULT_AVATAR_ID, ApiService.DEFAULT_AVATAR_SHOP_ITEM_ID, "https://extrafm.xyz/storage/avatars/img_avatar_placeholder.png",
      tempLevels[0].value, tempLevels[0].name,
      tempLevels[0].start_amount, tempLevels[0].end_amount, 0, 0
    )
  }

  fun convertAmountToCredits(amount: Int): Int {
    // The amount is matched against prices with "00" removed: 100 gives 7500, 50 gives 3000, and
    // any other value, including 10, falls back to 500.
    return when (amount) {
      CREDIT_PRICE_LARGE.removeSuffix("00").toInt()  -> CREDIT_AMOUNT_LARGE
      CREDIT_PRICE_MEDIUM.removeSuffix("00").toInt() -> CREDIT_AMOUNT_MEDIUM
      else -> CREDIT_AMOUNT_SMALL
    }
  }
}
