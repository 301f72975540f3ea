/*
 * Stores and reads user records in the UserDb table of a Room database. The code maps each UserDb
 * object to a row and maps a row back to a new UserDb. The constructor builds one adapter or
 * reusable statement for each write operation, all tied to the shared __db. Each write method
 * begins a transaction, binds its arguments by position, runs the SQL, marks the transaction
 * successful and ends it in a finally block, so an exception rolls the change back. Both reads
 * select one row by USER_ID and copy every column into a new UserDb, or give null when no row
 * matches. liveUserBy wraps that read in LiveData that recomputes whenever the UserDb table
 * changes.
 */
package com.evrelor.extrafm.database.dao;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evrelor.extrafm.database.model.UserDb;

import java.util.Set;

/**
 * The adapter fields use raw types, so calls on them would otherwise raise unchecked warnings.
 */
@SuppressWarnings("unchecked")
public final class UserDao_Impl implements UserDao {
  /**
   * Every statement here is compiled against this database, and every write method opens its
   * transaction on it. liveUserBy also takes its query executor and invalidation tracker from it.
   */
  private final RoomDatabase __db;

  /**
   * INSERT OR REPLACE means a new row that clashes on a unique or primary-key constraint deletes
   * the old row and takes its place instead of failing.
   */
  private final EntityInsertionAdapter __insertionAdapterOfUserDb;

  /**
   * Matches rows on USER_ID alone, so only the id of the UserDb passed in matters.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfUserDb;

  /**
   * Rewrites every column of the row whose USER_ID equals the id of the object passed in.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfUserDb;

  /**
   * Each SharedSQLiteStatement hands out one compiled statement that is reused across calls. Every
   * acquire below is paired with a release in a finally block so the statement can be handed out
   * again.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateAvatar;

  private final SharedSQLiteStatement __preparedStmtOfUpdateEmail;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePassword;

  private final SharedSQLiteStatement __preparedStmtOfUpdateCurrentCredits;

  private final SharedSQLiteStatement __preparedStmtOfUpdateTotalCredits;

  private final SharedSQLiteStatement __preparedStmtOfUpdateUserCredits;

  private final SharedSQLiteStatement __preparedStmtOfUpdateUserLevel;

  /**
   * No SQL runs in the constructor; each object only supplies its query text and, for the
   * adapters, its binding logic.
   */
  public UserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUserDb = new EntityInsertionAdapter<UserDb>(__db) {
      @Override
      public String createQuery() {
        // The column order in this list fixes the placeholder positions that bind must follow:
        // USER_ID is 1 and CREDITS_TOTAL is 18.
        return "INSERT OR REPLACE INTO `UserDb`(`USER_ID`,`FIRST_NAME`,`LAST_NAME`,`NICKNAME`,`PASSWORD`,`AUTH_KEY`,`AUTH_KEY_TYPE`,`AUTH_KEY_EXPIRES_IN`,`EMAIL`,`AVATAR_ID`,`AVATAR_SHOP_ITEM_ID`,`AVATAR_URL`,`LEVEL_ID`,`LEVEL_NAME`,`LEVEL_START`,`LEVEL_FINISH`,`CREDITS_CURRENT`,`CREDITS_TOTAL`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserDb value) {
        stmt.bindLong(1, value.getUserId());
        if (value.getFirstName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFirstName());
        }
        if (value.getLastName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getLastName());
        }
        if (value.getNickname() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getNickname());
        }
        if (value.getPassword() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPassword());
        }
        if (value.getAuthKey() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAuthKey());
        }
        if (value.getAuthKeyType() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getAuthKeyType());
        }
        stmt.bindLong(8, value.getAuthKeyExpiresIn());
        if (value.getEmail() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getEmail());
        }
        stmt.bindLong(10, value.getAvatarId());
        stmt.bindLong(11, value.getAvatarShopItemId());
        if (value.getAvatarUrl() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getAvatarUrl());
        }
        stmt.bindLong(13, value.getLevelId());
        if (value.getLevelName() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getLevelName());
        }
        stmt.bindLong(15, value.getLevelStart());
        stmt.bindLong(16, value.getLevelFinish());
        stmt.bindLong(17, value.getCreditsCurrent());
        stmt.bindLong(18, value.getCreditsTotal());
      }
    };
    this.__deletionAdapterOfUserDb = new EntityDeletionOrUpdateAdapter<UserDb>(__db) {
      @Override
      public String createQuery() {
        // Every other field of the object is ignored; deleting an id that has no row changes
        // nothing.
        return "DELETE FROM `UserDb` WHERE `USER_ID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserDb value) {
        stmt.bindLong(1, value.getUserId());
      }
    };
    this.__updateAdapterOfUserDb = new EntityDeletionOrUpdateAdapter<UserDb>(__db) {
      @Override
      public String createQuery() {
        // There are 19 placeholders: 18 for the SET list, in the same order as the insert, plus
        // the WHERE key. OR ABORT makes a constraint violation fail the statement instead of
        // replacing rows.
        return "UPDATE OR ABORT `UserDb` SET `USER_ID` = ?,`FIRST_NAME` = ?,`LAST_NAME` = ?,`NICKNAME` = ?,`PASSWORD` = ?,`AUTH_KEY` = ?,`AUTH_KEY_TYPE` = ?,`AUTH_KEY_EXPIRES_IN` = ?,`EMAIL` = ?,`AVATAR_ID` = ?,`AVATAR_SHOP_ITEM_ID` = ?,`AVATAR_URL` = ?,`LEVEL_ID` = ?,`LEVEL_NAME` = ?,`LEVEL_START` = ?,`LEVEL_FINISH` = ?,`CREDITS_CURRENT` = ?,`CREDITS_TOTAL` = ? WHERE `USER_ID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserDb value) {
        stmt.bindLong(1, value.getUserId());
        if (value.getFirstName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFirstName());
        }
        if (value.getLastName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getLastName());
        }
        if (value.getNickname() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getNickname());
        }
        if (value.getPassword() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPassword());
        }
        if (value.getAuthKey() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAuthKey());
        }
        if (value.getAuthKeyType() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getAuthKeyType());
        }
        stmt.bindLong(8, value.getAuthKeyExpiresIn());
        if (value.getEmail() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getEmail());
        }
        stmt.bindLong(10, value.getAvatarId());
        stmt.bindLong(11, value.getAvatarShopItemId());
        if (value.getAvatarUrl() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getAvatarUrl());
        }
        stmt.bindLong(13, value.getLevelId());
        if (value.getLevelName() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getLevelName());
        }
        stmt.bindLong(15, value.getLevelStart());
        stmt.bindLong(16, value.getLevelFinish());
        stmt.bindLong(17, value.getCreditsCurrent());
        stmt.bindLong(18, value.getCreditsTotal());
        // Position 19 is the WHERE key. Position 1 receives the same value, so the row keeps its
        // id, and an object whose id matches no row updates nothing.
        stmt.bindLong(19, value.getUserId());
      }
    };
    this.__preparedStmtOfUpdateAvatar = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only the three avatar columns change. The user id comes last among the placeholders even
        // though it is the first parameter of updateAvatar.
        final String _query = "UPDATE UserDb SET AVATAR_ID=?, AVATAR_SHOP_ITEM_ID=?, AVATAR_URL=?  WHERE USER_ID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateEmail = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only EMAIL changes; every other column of the row is left as it was.
        final String _query = "UPDATE UserDb SET EMAIL=?  WHERE USER_ID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePassword = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE UserDb SET PASSWORD=?  WHERE USER_ID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateCurrentCredits = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE UserDb SET CREDITS_CURRENT=?  WHERE USER_ID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateTotalCredits = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE UserDb SET CREDITS_TOTAL=?  WHERE USER_ID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateUserCredits = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Current and total credits are written by one statement, so they cannot end up updated
        // separately.
        final String _query = "UPDATE UserDb SET CREDITS_CURRENT=?, CREDITS_TOTAL=? WHERE USER_ID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateUserLevel = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Four level columns change together; the key is placeholder 5.
        final String _query = "UPDATE UserDb SET LEVEL_ID=?, LEVEL_NAME=?, LEVEL_START=?, LEVEL_FINISH=?  WHERE USER_ID = ?";
        return _query;
      }
    };
  }

  @Override
  public long insertUser(UserDb user) {
    // The insert runs in its own transaction; if this DAO is called inside an outer transaction,
    // Room nests it.
    __db.beginTransaction();
    try {
      // The id returned is the SQLite rowid of the inserted row, as reported by insertAndReturnId.
      long _result = __insertionAdapterOfUserDb.insertAndReturnId(user);
      // This must come after the write and before endTransaction. If the insert throws, this line
      // is skipped and endTransaction rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteUser(UserDb user) {
    __db.beginTransaction();
    try {
      // handle returns the number of rows deleted, which is discarded here, so deleting a user who
      // is not stored fails silently.
      __deletionAdapterOfUserDb.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateUser(UserDb user) {
    __db.beginTransaction();
    try {
      // A constraint violation throws under OR ABORT, skips setTransactionSuccessful and leaves
      // the table unchanged.
      __updateAdapterOfUserDb.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAvatar(int userId, int avatarId, int avatarShopItemId, String avatarUrl) {
    // The statement is acquired before the transaction and released only after it ends, so no
    // other caller reuses it while it is bound. Binding on each call overwrites the values left
    // from the previous call.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAvatar.acquire();
    __db.beginTransaction();
    try {
      // Positions follow the SQL, not the parameter list. For example, updateAvatar(7, 3, 12, url)
      // binds 3, 12, url and then 7 at position 4.
      _stmt.bindLong(1, avatarId);
      _stmt.bindLong(2, avatarShopItemId);
      if (avatarUrl == null) {
        _stmt.bindNull(3);
      } else {
        _stmt.bindString(3, avatarUrl);
      }
      _stmt.bindLong(4, userId);
      // executeUpdateDelete returns the count of changed rows, which is ignored; an unknown userId
      // leaves the table untouched and raises no error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateAvatar.release(_stmt);
    }
  }

  @Override
  public void updateEmail(int userId, String email) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateEmail.acquire();
    __db.beginTransaction();
    try {
      // A null email is stored as SQL NULL rather than rejected.
      if (email == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, email);
      }
      _stmt.bindLong(2, userId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateEmail.release(_stmt);
    }
  }

  @Override
  public void updatePassword(int userId, String password) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePassword.acquire();
    __db.beginTransaction();
    try {
      // A null password clears the column to SQL NULL.
      if (password == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, password);
      }
      _stmt.bindLong(2, userId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdatePassword.release(_stmt);
    }
  }

  @Override
  public void updateCurrentCredits(int userId, int credits) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateCurrentCredits.acquire();
    __db.beginTransaction();
    try {
      // The int credits value is widened to long for binding; the whole column value is replaced,
      // not added to.
      _stmt.bindLong(1, credits);
      _stmt.bindLong(2, userId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateCurrentCredits.release(_stmt);
    }
  }

  @Override
  public void updateTotalCredits(int userId, int credits) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateTotalCredits.acquire();
    __db.beginTransaction();
    try {
      // Only CREDITS_TOTAL changes; CREDITS_CURRENT keeps its stored value.
      _stmt.bindLong(1, credits);
      _stmt.bindLong(2, userId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateTotalCredits.release(_stmt);
    }
  }

  /**
   * For example, updateUserCredits(7, 50, 200) binds 50 to CREDITS_CURRENT, 200 to CREDITS_TOTAL
   * and 7 to the key.
   */
  @Override
  public void updateUserCredits(int userId, int credits, int totalCredits) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUserCredits.acquire();
    __db.beginTransaction();
    try {
      _stmt.bindLong(1, credits);
      _stmt.bindLong(2, totalCredits);
      _stmt.bindLong(3, userId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateUserCredits.release(_stmt);
    }
  }

  /**
   * Binds levelId, levelName, levelStart and levelFinish in that order, then userId at position 5;
   * a null levelName stores SQL NULL.
   */
  @Override
  public void updateUserLevel(int userId, int levelId, String levelName, int levelStart,
      int levelFinish) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUserLevel.acquire();
    __db.beginTransaction();
    try {
      _stmt.bindLong(1, levelId);
      if (levelName == null) {
        _stmt.bindNull(2);
      } else {
        _stmt.bindString(2, levelName);
      }
      _stmt.bindLong(3, levelStart);
      _stmt.bindLong(4, levelFinish);
      _stmt.bindLong(5, userId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateUserLevel.release(_stmt);
    }
  }

  @Override
  public LiveData<UserDb> liveUserBy(long userId) {
    final String _sql = "select * from UserDb where USER_ID = ?";
    // The query is acquired and bound once here and then reused by every recompute below. It is
    // released only in finalize, not after each read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    // ComputableLiveData runs compute on the database query executor when the LiveData becomes
    // active and again after each invalidate call.
    return new ComputableLiveData<UserDb>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected UserDb compute() {
        // The observer is created and registered only on the first compute, because the null check
        // stops later runs from adding duplicates. It is registered weakly, so the tracker does
        // not keep this LiveData alive.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("UserDb") {
            @Override
            public void onInvalidated(Set<String> tables) {
              // Any change to the UserDb table triggers a recompute, including changes to rows of
              // other users, so observers may receive an equal UserDb again.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // getColumnIndexOrThrow fails with an exception if the table lacks a column, rather than
          // returning an index of -1.
          final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("USER_ID");
          final int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("FIRST_NAME");
          final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("LAST_NAME");
          final int _cursorIndexOfNickname = _cursor.getColumnIndexOrThrow("NICKNAME");
          final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("PASSWORD");
          final int _cursorIndexOfAuthKey = _cursor.getColumnIndexOrThrow("AUTH_KEY");
          final int _cursorIndexOfAuthKeyType = _cursor.getColumnIndexOrThrow("AUTH_KEY_TYPE");
          final int _cursorIndexOfAuthKeyExpiresIn = _cursor.getColumnIndexOrThrow("AUTH_KEY_EXPIRES_IN");
          final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("EMAIL");
          final int _cursorIndexOfAvatarId = _cursor.getColumnIndexOrThrow("AVATAR_ID");
          final int _cursorIndexOfAvatarShopItemId = _cursor.getColumnIndexOrThrow("AVATAR_SHOP_ITEM_ID");
          final int _cursorIndexOfAvatarUrl = _cursor.getColumnIndexOrThrow("AVATAR_URL");
          final int _cursorIndexOfLevelId = _cursor.getColumnIndexOrThrow("LEVEL_ID");
          final int _cursorIndexOfLevelName = _cursor.getColumnIndexOrThrow("LEVEL_NAME");
          final int _cursorIndexOfLevelStart = _cursor.getColumnIndexOrThrow("LEVEL_START");
          final int _cursorIndexOfLevelFinish = _cursor.getColumnIndexOrThrow("LEVEL_FINISH");
          final int _cursorIndexOfCreditsCurrent = _cursor.getColumnIndexOrThrow("CREDITS_CURRENT");
          final int _cursorIndexOfCreditsTotal = _cursor.getColumnIndexOrThrow("CREDITS_TOTAL");
          final UserDb _result;
          // Only the first row is read; moveToFirst returns false on an empty result, which leads
          // to the null branch.
          if(_cursor.moveToFirst()) {
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpFirstName;
            _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
            final String _tmpLastName;
            _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
            final String _tmpNickname;
            _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
            final String _tmpPassword;
            _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
            final String _tmpAuthKey;
            _tmpAuthKey = _cursor.getString(_cursorIndexOfAuthKey);
            final String _tmpAuthKeyType;
            _tmpAuthKeyType = _cursor.getString(_cursorIndexOfAuthKeyType);
            final int _tmpAuthKeyExpiresIn;
            _tmpAuthKeyExpiresIn = _cursor.getInt(_cursorIndexOfAuthKeyExpiresIn);
            final String _tmpEmail;
            _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
            final int _tmpAvatarId;
            _tmpAvatarId = _cursor.getInt(_cursorIndexOfAvatarId);
            final int _tmpAvatarShopItemId;
            _tmpAvatarShopItemId = _cursor.getInt(_cursorIndexOfAvatarShopItemId);
            final String _tmpAvatarUrl;
            _tmpAvatarUrl = _cursor.getString(_cursorIndexOfAvatarUrl);
            final int _tmpLevelId;
            _tmpLevelId = _cursor.getInt(_cursorIndexOfLevelId);
            final String _tmpLevelName;
            _tmpLevelName = _cursor.getString(_cursorIndexOfLevelName);
            final int _tmpLevelStart;
            _tmpLevelStart = _cursor.getInt(_cursorIndexOfLevelStart);
            final int _tmpLevelFinish;
            _tmpLevelFinish = _cursor.getInt(_cursorIndexOfLevelFinish);
            final int _tmpCreditsCurrent;
            _tmpCreditsCurrent = _cursor.getInt(_cursorIndexOfCreditsCurrent);
            final int _tmpCreditsTotal;
            _tmpCreditsTotal = _cursor.getInt(_cursorIndexOfCreditsTotal);
            // The argument order must match the UserDb constructor exactly, since neighbouring
            // values share a type and a swap would still compile.
            _result = new UserDb(_tmpUserId,_tmpFirstName,_tmpLastName,_tmpNickname,_tmpPassword,_tmpAuthKey,_tmpAuthKeyType,_tmpAuthKeyExpiresIn,_tmpEmail,_tmpAvatarId,_tmpAvatarShopItemId,_tmpAvatarUrl,_tmpLevelId,_tmpLevelName,_tmpLevelStart,_tmpLevelFinish,_tmpCreditsCurrent,_tmpCreditsTotal);
          } else {
            // Observers receive null when the user does not exist or has just been deleted.
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed after every compute, while the bound statement stays open for the
          // next run.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public UserDb getUserBy(long userId) {
    // Unlike liveUserBy, this runs once on the calling thread and returns the row read at that
    // moment.
    final String _sql = "select * from UserDb where USER_ID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("USER_ID");
      final int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("FIRST_NAME");
      final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("LAST_NAME");
      final int _cursorIndexOfNickname = _cursor.getColumnIndexOrThrow("NICKNAME");
      final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("PASSWORD");
      final int _cursorIndexOfAuthKey = _cursor.getColumnIndexOrThrow("AUTH_KEY");
      final int _cursorIndexOfAuthKeyType = _cursor.getColumnIndexOrThrow("AUTH_KEY_TYPE");
      final int _cursorIndexOfAuthKeyExpiresIn = _cursor.getColumnIndexOrThrow("AUTH_KEY_EXPIRES_IN");
      final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("EMAIL");
      final int _cursorIndexOfAvatarId = _cursor.getColumnIndexOrThrow("AVATAR_ID");
      final int _cursorIndexOfAvatarShopItemId = _cursor.getColumnIndexOrThrow("AVATAR_SHOP_ITEM_ID");
      final int _cursorIndexOfAvatarUrl = _cursor.getColumnIndexOrThrow("AVATAR_URL");
      final int _cursorIndexOfLevelId = _cursor.getColumnIndexOrThrow("LEVEL_ID");
      final int _cursorIndexOfLevelName = _cursor.getColumnIndexOrThrow("LEVEL_NAME");
      final int _cursorIndexOfLevelStart = _cursor.getColumnIndexOrThrow("LEVEL_START");
      final int _cursorIndexOfLevelFinish = _cursor.getColumnIndexOrThrow("LEVEL_FINISH");
      final int _cursorIndexOfCreditsCurrent = _cursor.getColumnIndexOrThrow("CREDITS_CURRENT");
      final int _cursorIndexOfCreditsTotal = _cursor.getColumnIndexOrThrow("CREDITS_TOTAL");
      final UserDb _result;
      // With no matching row, moveToFirst is false and the method returns null instead of
      // throwing.
      if(_cursor.moveToFirst()) {
        final long _tmpUserId;
        _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
        final String _tmpFirstName;
        _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
        final String _tmpLastName;
        _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
        final String _tmpNickname;
        _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
        final String _tmpPassword;
        _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
        final String _tmpAuthKey;
        _tmpAuthKey = _cursor.getString(_cursorIndexOfAuthKey);
        final String _tmpAuthKeyType;
        _tmpAuthKeyType = _cursor.getString(_cursorIndexOfAuthKeyType);
        final int _tmpAuthKeyExpiresIn;
        _tmpAuthKeyExpiresIn = _cursor.getInt(_cursorIndexOfAuthKeyExpiresIn);
        final String _tmpEmail;
        _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        final int _tmpAvatarId;
        _tmpAvatarId = _cursor.getInt(_cursorIndexOfAvatarId);
        final int _tmpAvatarShopItemId;
        _tmpAvatarShopItemId = _cursor.getInt(_cursorIndexOfAvatarShopItemId);
        final String _tmpAvatarUrl;
        _tmpAvatarUrl = _cursor.getString(_cursorIndexOfAvatarUrl);
        final int _tmpLevelId;
        _tmpLevelId = _cursor.getInt(_cursorIndexOfLevelId);
        final String _tmpLevelName;
        _tmpLevelName = _cursor.getString(_cursorIndexOfLevelName);
        final int _tmpLevelStart;
        _tmpLevelStart = _cursor.getInt(_cursorIndexOfLevelStart);
        final int _tmpLevelFinish;
        _tmpLevelFinish = _cursor.getInt(_cursorIndexOfLevelFinish);
        final int _tmpCreditsCurrent;
        _tmpCreditsCurrent = _cursor.getInt(_cursorIndexOfCreditsCurrent);
        final int _tmpCreditsTotal;
        _tmpCreditsTotal = _cursor.getInt(_cursorIndexOfCreditsTotal);
        _result = new UserDb(_tmpUserId,_tmpFirstName,_tmpLastName,_tmpNickname,_tmpPassword,_tmpAuthKey,_tmpAuthKeyType,_tmpAuthKeyExpiresIn,_tmpEmail,_tmpAvatarId,_tmpAvatarShopItemId,_tmpAvatarUrl,_tmpLevelId,_tmpLevelName,_tmpLevelStart,_tmpLevelFinish,_tmpCreditsCurrent,_tmpCreditsTotal);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released, so the query is never returned to
      // Room's pool while a cursor still depends on it.
      _cursor.close();
      _statement.release();
    }
  }
}
