package online.telderia.floravivo.memory

import android.database.Cursor
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.db.SupportSQLiteQuery
import javax.`annotation`.processing.Generated
import kotlin.Boolean
import kotlin.Int
import kotlin.Long
import kotlin.String
import kotlin.Suppress
import kotlin.Unit
import kotlin.collections.List
import kotlin.collections.MutableList
import kotlin.collections.mutableListOf
import kotlin.reflect.KClass
import kotlin.text.StringBuilder

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MemoryDao_Impl(
  __db: RoomDatabase,
) : MemoryDao {
  private val __db: RoomDatabase
  private val __insertAdapterOfFact: EntityInsertAdapter<Fact>
  private val __insertAdapterOfPerson: EntityInsertAdapter<Person>
  private val __insertAdapterOfEpisode: EntityInsertAdapter<Episode>
  private val __deleteAdapterOfFact: EntityDeleteOrUpdateAdapter<Fact>
  private val __updateAdapterOfFact: EntityDeleteOrUpdateAdapter<Fact>
  init {
    this.__db = __db
    this.__insertAdapterOfFact = object : EntityInsertAdapter<Fact>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `facts` (`id`,`text`,`kind`,`importance`,`source`,`createdAt`,`updatedAt`,`normalizedKey`,`syncedAt`,`deleted`,`person`,`lastUsedAt`,`useCount`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Fact) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.text)
        statement.bindText(3, entity.kind)
        statement.bindLong(4, entity.importance.toLong())
        statement.bindText(5, entity.source)
        statement.bindLong(6, entity.createdAt)
        statement.bindLong(7, entity.updatedAt)
        statement.bindText(8, entity.normalizedKey)
        statement.bindLong(9, entity.syncedAt)
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindText(11, entity.person)
        statement.bindLong(12, entity.lastUsedAt)
        statement.bindLong(13, entity.useCount.toLong())
      }
    }
    this.__insertAdapterOfPerson = object : EntityInsertAdapter<Person>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `people` (`key`,`displayName`,`firstSeen`,`lastSeen`,`timesTalked`,`note`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Person) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.displayName)
        statement.bindLong(3, entity.firstSeen)
        statement.bindLong(4, entity.lastSeen)
        statement.bindLong(5, entity.timesTalked.toLong())
        statement.bindText(6, entity.note)
      }
    }
    this.__insertAdapterOfEpisode = object : EntityInsertAdapter<Episode>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `episodes` (`id`,`at`,`person`,`userText`,`replyText`,`source`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Episode) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.at)
        statement.bindText(3, entity.person)
        statement.bindText(4, entity.userText)
        statement.bindText(5, entity.replyText)
        statement.bindText(6, entity.source)
      }
    }
    this.__deleteAdapterOfFact = object : EntityDeleteOrUpdateAdapter<Fact>() {
      protected override fun createQuery(): String =
          "DELETE FROM `facts` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Fact) {
        statement.bindText(1, entity.id)
      }
    }
    this.__updateAdapterOfFact = object : EntityDeleteOrUpdateAdapter<Fact>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `facts` SET `id` = ?,`text` = ?,`kind` = ?,`importance` = ?,`source` = ?,`createdAt` = ?,`updatedAt` = ?,`normalizedKey` = ?,`syncedAt` = ?,`deleted` = ?,`person` = ?,`lastUsedAt` = ?,`useCount` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Fact) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.text)
        statement.bindText(3, entity.kind)
        statement.bindLong(4, entity.importance.toLong())
        statement.bindText(5, entity.source)
        statement.bindLong(6, entity.createdAt)
        statement.bindLong(7, entity.updatedAt)
        statement.bindText(8, entity.normalizedKey)
        statement.bindLong(9, entity.syncedAt)
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindText(11, entity.person)
        statement.bindLong(12, entity.lastUsedAt)
        statement.bindLong(13, entity.useCount.toLong())
        statement.bindText(14, entity.id)
      }
    }
  }

  public override suspend fun insert(fact: Fact): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFact.insert(_connection, fact)
  }

  public override suspend fun update(fact: Fact): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfFact.handle(_connection, fact)
  }

  public override suspend fun delete(fact: Fact): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfFact.handle(_connection, fact)
  }

  public override suspend fun upsertPerson(p: Person): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPerson.insert(_connection, p)
  }

  public override suspend fun insertEpisode(e: Episode): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEpisode.insertAndReturnId(_connection, e)
  }

  public override suspend fun clear() {
    val _sql: String = "DELETE FROM facts"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<Fact> {
    val _sql: String = "SELECT * FROM facts WHERE deleted=0 ORDER BY createdAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfImportance: Int = getColumnIndexOrThrow(_stmt, "importance")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfNormalizedKey: Int = getColumnIndexOrThrow(_stmt, "normalizedKey")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfPerson: Int = getColumnIndexOrThrow(_stmt, "person")
        val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "lastUsedAt")
        val _columnIndexOfUseCount: Int = getColumnIndexOrThrow(_stmt, "useCount")
        val _result: MutableList<Fact> = mutableListOf()
        while (_stmt.step()) {
          val _item: Fact
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpImportance: Int
          _tmpImportance = _stmt.getLong(_columnIndexOfImportance).toInt()
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpNormalizedKey: String
          _tmpNormalizedKey = _stmt.getText(_columnIndexOfNormalizedKey)
          val _tmpSyncedAt: Long
          _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          val _tmpDeleted: Boolean
          val _tmp_deleted: Int
          _tmp_deleted = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_deleted != 0
          val _tmpPerson: String
          _tmpPerson = _stmt.getText(_columnIndexOfPerson)
          val _tmpLastUsedAt: Long
          _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
          val _tmpUseCount: Int
          _tmpUseCount = _stmt.getLong(_columnIndexOfUseCount).toInt()
          _item = Fact(_tmpId,_tmpText,_tmpKind,_tmpImportance,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpNormalizedKey,_tmpSyncedAt,_tmpDeleted,_tmpPerson,_tmpLastUsedAt,_tmpUseCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM facts WHERE deleted=0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun byId(id: String): Fact? {
    val _sql: String = "SELECT * FROM facts WHERE id=? AND deleted=0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfImportance: Int = getColumnIndexOrThrow(_stmt, "importance")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfNormalizedKey: Int = getColumnIndexOrThrow(_stmt, "normalizedKey")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfPerson: Int = getColumnIndexOrThrow(_stmt, "person")
        val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "lastUsedAt")
        val _columnIndexOfUseCount: Int = getColumnIndexOrThrow(_stmt, "useCount")
        val _result: Fact?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpImportance: Int
          _tmpImportance = _stmt.getLong(_columnIndexOfImportance).toInt()
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpNormalizedKey: String
          _tmpNormalizedKey = _stmt.getText(_columnIndexOfNormalizedKey)
          val _tmpSyncedAt: Long
          _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          val _tmpDeleted: Boolean
          val _tmp_deleted: Int
          _tmp_deleted = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_deleted != 0
          val _tmpPerson: String
          _tmpPerson = _stmt.getText(_columnIndexOfPerson)
          val _tmpLastUsedAt: Long
          _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
          val _tmpUseCount: Int
          _tmpUseCount = _stmt.getLong(_columnIndexOfUseCount).toInt()
          _result = Fact(_tmpId,_tmpText,_tmpKind,_tmpImportance,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpNormalizedKey,_tmpSyncedAt,_tmpDeleted,_tmpPerson,_tmpLastUsedAt,_tmpUseCount)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun touch(ids: List<String>, at: Long) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE facts SET useCount = useCount + 1, lastUsedAt = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, at)
        _argIndex++
        for (_item in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun core(limit: Int): List<Fact> {
    val _sql: String = "SELECT * FROM facts WHERE kind = 'core' AND deleted = 0 ORDER BY importance DESC, lastUsedAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfImportance: Int = getColumnIndexOrThrow(_stmt, "importance")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfNormalizedKey: Int = getColumnIndexOrThrow(_stmt, "normalizedKey")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfPerson: Int = getColumnIndexOrThrow(_stmt, "person")
        val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "lastUsedAt")
        val _columnIndexOfUseCount: Int = getColumnIndexOrThrow(_stmt, "useCount")
        val _result: MutableList<Fact> = mutableListOf()
        while (_stmt.step()) {
          val _item: Fact
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpImportance: Int
          _tmpImportance = _stmt.getLong(_columnIndexOfImportance).toInt()
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpNormalizedKey: String
          _tmpNormalizedKey = _stmt.getText(_columnIndexOfNormalizedKey)
          val _tmpSyncedAt: Long
          _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          val _tmpDeleted: Boolean
          val _tmp_deleted: Int
          _tmp_deleted = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_deleted != 0
          val _tmpPerson: String
          _tmpPerson = _stmt.getText(_columnIndexOfPerson)
          val _tmpLastUsedAt: Long
          _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
          val _tmpUseCount: Int
          _tmpUseCount = _stmt.getLong(_columnIndexOfUseCount).toInt()
          _item = Fact(_tmpId,_tmpText,_tmpKind,_tmpImportance,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpNormalizedKey,_tmpSyncedAt,_tmpDeleted,_tmpPerson,_tmpLastUsedAt,_tmpUseCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun recent(limit: Int): List<Fact> {
    val _sql: String = "SELECT * FROM facts WHERE deleted=0 ORDER BY createdAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfImportance: Int = getColumnIndexOrThrow(_stmt, "importance")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfNormalizedKey: Int = getColumnIndexOrThrow(_stmt, "normalizedKey")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfPerson: Int = getColumnIndexOrThrow(_stmt, "person")
        val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "lastUsedAt")
        val _columnIndexOfUseCount: Int = getColumnIndexOrThrow(_stmt, "useCount")
        val _result: MutableList<Fact> = mutableListOf()
        while (_stmt.step()) {
          val _item: Fact
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpImportance: Int
          _tmpImportance = _stmt.getLong(_columnIndexOfImportance).toInt()
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpNormalizedKey: String
          _tmpNormalizedKey = _stmt.getText(_columnIndexOfNormalizedKey)
          val _tmpSyncedAt: Long
          _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          val _tmpDeleted: Boolean
          val _tmp_deleted: Int
          _tmp_deleted = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_deleted != 0
          val _tmpPerson: String
          _tmpPerson = _stmt.getText(_columnIndexOfPerson)
          val _tmpLastUsedAt: Long
          _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
          val _tmpUseCount: Int
          _tmpUseCount = _stmt.getLong(_columnIndexOfUseCount).toInt()
          _item = Fact(_tmpId,_tmpText,_tmpKind,_tmpImportance,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpNormalizedKey,_tmpSyncedAt,_tmpDeleted,_tmpPerson,_tmpLastUsedAt,_tmpUseCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun liveByIds(ids: List<String>): List<Fact> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM facts WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND deleted=0")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfImportance: Int = getColumnIndexOrThrow(_stmt, "importance")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfNormalizedKey: Int = getColumnIndexOrThrow(_stmt, "normalizedKey")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfPerson: Int = getColumnIndexOrThrow(_stmt, "person")
        val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "lastUsedAt")
        val _columnIndexOfUseCount: Int = getColumnIndexOrThrow(_stmt, "useCount")
        val _result: MutableList<Fact> = mutableListOf()
        while (_stmt.step()) {
          val _item: Fact
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpImportance: Int
          _tmpImportance = _stmt.getLong(_columnIndexOfImportance).toInt()
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpNormalizedKey: String
          _tmpNormalizedKey = _stmt.getText(_columnIndexOfNormalizedKey)
          val _tmpSyncedAt: Long
          _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          val _tmpDeleted: Boolean
          val _tmp_deleted: Int
          _tmp_deleted = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_deleted != 0
          val _tmpPerson: String
          _tmpPerson = _stmt.getText(_columnIndexOfPerson)
          val _tmpLastUsedAt: Long
          _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
          val _tmpUseCount: Int
          _tmpUseCount = _stmt.getLong(_columnIndexOfUseCount).toInt()
          _item = Fact(_tmpId,_tmpText,_tmpKind,_tmpImportance,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpNormalizedKey,_tmpSyncedAt,_tmpDeleted,_tmpPerson,_tmpLastUsedAt,_tmpUseCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun byPerson(person: String, limit: Int): List<Fact> {
    val _sql: String = "SELECT * FROM facts WHERE deleted=0 AND person = ? COLLATE NOCASE ORDER BY createdAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, person)
        _argIndex++
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfImportance: Int = getColumnIndexOrThrow(_stmt, "importance")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfNormalizedKey: Int = getColumnIndexOrThrow(_stmt, "normalizedKey")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfPerson: Int = getColumnIndexOrThrow(_stmt, "person")
        val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "lastUsedAt")
        val _columnIndexOfUseCount: Int = getColumnIndexOrThrow(_stmt, "useCount")
        val _result: MutableList<Fact> = mutableListOf()
        while (_stmt.step()) {
          val _item: Fact
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpImportance: Int
          _tmpImportance = _stmt.getLong(_columnIndexOfImportance).toInt()
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpNormalizedKey: String
          _tmpNormalizedKey = _stmt.getText(_columnIndexOfNormalizedKey)
          val _tmpSyncedAt: Long
          _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          val _tmpDeleted: Boolean
          val _tmp_deleted: Int
          _tmp_deleted = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_deleted != 0
          val _tmpPerson: String
          _tmpPerson = _stmt.getText(_columnIndexOfPerson)
          val _tmpLastUsedAt: Long
          _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
          val _tmpUseCount: Int
          _tmpUseCount = _stmt.getLong(_columnIndexOfUseCount).toInt()
          _item = Fact(_tmpId,_tmpText,_tmpKind,_tmpImportance,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpNormalizedKey,_tmpSyncedAt,_tmpDeleted,_tmpPerson,_tmpLastUsedAt,_tmpUseCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun forget(id: String) {
    val _sql: String = "DELETE FROM facts WHERE id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findSimilar(key: String, person: String): Fact? {
    val _sql: String = "SELECT * FROM facts WHERE deleted=0 AND kind != 'core' AND normalizedKey = ? AND person = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        _argIndex++
        _stmt.bindText(_argIndex, person)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfImportance: Int = getColumnIndexOrThrow(_stmt, "importance")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfNormalizedKey: Int = getColumnIndexOrThrow(_stmt, "normalizedKey")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfPerson: Int = getColumnIndexOrThrow(_stmt, "person")
        val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "lastUsedAt")
        val _columnIndexOfUseCount: Int = getColumnIndexOrThrow(_stmt, "useCount")
        val _result: Fact?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpImportance: Int
          _tmpImportance = _stmt.getLong(_columnIndexOfImportance).toInt()
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpNormalizedKey: String
          _tmpNormalizedKey = _stmt.getText(_columnIndexOfNormalizedKey)
          val _tmpSyncedAt: Long
          _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          val _tmpDeleted: Boolean
          val _tmp_deleted: Int
          _tmp_deleted = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_deleted != 0
          val _tmpPerson: String
          _tmpPerson = _stmt.getText(_columnIndexOfPerson)
          val _tmpLastUsedAt: Long
          _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
          val _tmpUseCount: Int
          _tmpUseCount = _stmt.getLong(_columnIndexOfUseCount).toInt()
          _result = Fact(_tmpId,_tmpText,_tmpKind,_tmpImportance,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpNormalizedKey,_tmpSyncedAt,_tmpDeleted,_tmpPerson,_tmpLastUsedAt,_tmpUseCount)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteKindExcept(kind: String, keep: String) {
    val _sql: String = "DELETE FROM facts WHERE kind = ? AND id != ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, kind)
        _argIndex++
        _stmt.bindText(_argIndex, keep)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateIfLive(id: String, text: String, key: String, kind: String, importance: Int, person: String, at: Long): Int {
    val _sql: String = "UPDATE facts SET text=?, normalizedKey=?, kind=?, importance=?, person=?, updatedAt=? WHERE id=? AND deleted=0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, text)
        _argIndex++
        _stmt.bindText(_argIndex, key)
        _argIndex++
        _stmt.bindText(_argIndex, kind)
        _argIndex++
        _stmt.bindLong(_argIndex, importance.toLong())
        _argIndex++
        _stmt.bindText(_argIndex, person)
        _argIndex++
        _stmt.bindLong(_argIndex, at)
        _argIndex++
        _stmt.bindText(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun person(key: String): Person? {
    val _sql: String = "SELECT * FROM people WHERE key = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfFirstSeen: Int = getColumnIndexOrThrow(_stmt, "firstSeen")
        val _columnIndexOfLastSeen: Int = getColumnIndexOrThrow(_stmt, "lastSeen")
        val _columnIndexOfTimesTalked: Int = getColumnIndexOrThrow(_stmt, "timesTalked")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _result: Person?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpFirstSeen: Long
          _tmpFirstSeen = _stmt.getLong(_columnIndexOfFirstSeen)
          val _tmpLastSeen: Long
          _tmpLastSeen = _stmt.getLong(_columnIndexOfLastSeen)
          val _tmpTimesTalked: Int
          _tmpTimesTalked = _stmt.getLong(_columnIndexOfTimesTalked).toInt()
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          _result = Person(_tmpKey,_tmpDisplayName,_tmpFirstSeen,_tmpLastSeen,_tmpTimesTalked,_tmpNote)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun people(): List<Person> {
    val _sql: String = "SELECT * FROM people ORDER BY lastSeen DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfFirstSeen: Int = getColumnIndexOrThrow(_stmt, "firstSeen")
        val _columnIndexOfLastSeen: Int = getColumnIndexOrThrow(_stmt, "lastSeen")
        val _columnIndexOfTimesTalked: Int = getColumnIndexOrThrow(_stmt, "timesTalked")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _result: MutableList<Person> = mutableListOf()
        while (_stmt.step()) {
          val _item: Person
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpFirstSeen: Long
          _tmpFirstSeen = _stmt.getLong(_columnIndexOfFirstSeen)
          val _tmpLastSeen: Long
          _tmpLastSeen = _stmt.getLong(_columnIndexOfLastSeen)
          val _tmpTimesTalked: Int
          _tmpTimesTalked = _stmt.getLong(_columnIndexOfTimesTalked).toInt()
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          _item = Person(_tmpKey,_tmpDisplayName,_tmpFirstSeen,_tmpLastSeen,_tmpTimesTalked,_tmpNote)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun episodeMatches(at: Long, userText: String, replyText: String, person: String, source: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM episodes WHERE at = ? AND person = ? AND source = ? AND userText = ? AND replyText = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, at)
        _argIndex++
        _stmt.bindText(_argIndex, person)
        _argIndex++
        _stmt.bindText(_argIndex, source)
        _argIndex++
        _stmt.bindText(_argIndex, userText)
        _argIndex++
        _stmt.bindText(_argIndex, replyText)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pruneEpisodes(keep: Int) {
    val _sql: String = "DELETE FROM episodes WHERE id NOT IN (SELECT id FROM episodes ORDER BY at DESC LIMIT ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, keep.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun episodeCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM episodes"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun dedupeEpisodes(): Int {
    val _sql: String = "DELETE FROM episodes WHERE id IN (SELECT id FROM (SELECT id, ROW_NUMBER() OVER (PARTITION BY person, source, userText, replyText, at ORDER BY id) AS rn FROM episodes) WHERE rn > 1)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun episodesAt(at: Long): List<Episode> {
    val _sql: String = "SELECT * FROM episodes WHERE at <= ? ORDER BY at DESC, id DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, at)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfPerson: Int = getColumnIndexOrThrow(_stmt, "person")
        val _columnIndexOfUserText: Int = getColumnIndexOrThrow(_stmt, "userText")
        val _columnIndexOfReplyText: Int = getColumnIndexOrThrow(_stmt, "replyText")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _result: MutableList<Episode> = mutableListOf()
        while (_stmt.step()) {
          val _item: Episode
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpPerson: String
          _tmpPerson = _stmt.getText(_columnIndexOfPerson)
          val _tmpUserText: String
          _tmpUserText = _stmt.getText(_columnIndexOfUserText)
          val _tmpReplyText: String
          _tmpReplyText = _stmt.getText(_columnIndexOfReplyText)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          _item = Episode(_tmpId,_tmpAt,_tmpPerson,_tmpUserText,_tmpReplyText,_tmpSource)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun episodesSince(since: Long): List<Episode> {
    val _sql: String = "SELECT * FROM episodes WHERE at >= ? ORDER BY at ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, since)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfPerson: Int = getColumnIndexOrThrow(_stmt, "person")
        val _columnIndexOfUserText: Int = getColumnIndexOrThrow(_stmt, "userText")
        val _columnIndexOfReplyText: Int = getColumnIndexOrThrow(_stmt, "replyText")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _result: MutableList<Episode> = mutableListOf()
        while (_stmt.step()) {
          val _item: Episode
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpPerson: String
          _tmpPerson = _stmt.getText(_columnIndexOfPerson)
          val _tmpUserText: String
          _tmpUserText = _stmt.getText(_columnIndexOfUserText)
          val _tmpReplyText: String
          _tmpReplyText = _stmt.getText(_columnIndexOfReplyText)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          _item = Episode(_tmpId,_tmpAt,_tmpPerson,_tmpUserText,_tmpReplyText,_tmpSource)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun recentEpisodes(limit: Int): List<Episode> {
    val _sql: String = "SELECT * FROM episodes ORDER BY at DESC, id DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfPerson: Int = getColumnIndexOrThrow(_stmt, "person")
        val _columnIndexOfUserText: Int = getColumnIndexOrThrow(_stmt, "userText")
        val _columnIndexOfReplyText: Int = getColumnIndexOrThrow(_stmt, "replyText")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _result: MutableList<Episode> = mutableListOf()
        while (_stmt.step()) {
          val _item: Episode
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpPerson: String
          _tmpPerson = _stmt.getText(_columnIndexOfPerson)
          val _tmpUserText: String
          _tmpUserText = _stmt.getText(_columnIndexOfUserText)
          val _tmpReplyText: String
          _tmpReplyText = _stmt.getText(_columnIndexOfReplyText)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          _item = Episode(_tmpId,_tmpAt,_tmpPerson,_tmpUserText,_tmpReplyText,_tmpSource)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearEpisodes() {
    val _sql: String = "DELETE FROM episodes"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearPeople() {
    val _sql: String = "DELETE FROM people"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun rankedCandidates(query: SupportSQLiteQuery): Cursor {
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = __db.query(query)
    return _cursor
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
