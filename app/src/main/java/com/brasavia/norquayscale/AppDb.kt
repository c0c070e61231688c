/*
 * Declares the app's Room database over twelve entity tables at schema version 13 and hands out
 * one shared instance of it. get() builds that instance once, on the application context, and
 * registers twelve migrations that step a stored file from any version 1 through 12 up to 13, one
 * version at a time. Each migration runs raw SQL. Room then checks the resulting tables against
 * the entity classes, so column names, types and nullability here must match those classes
 * exactly.
 */
package com.brasavia.norquayscale

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Version 13 must equal the end of the last registered migration. Raising it needs a new Migration
 * added to get(), or Room cannot open existing files, since no destructive fallback is configured.
 */
@Database(
    entities = [Ticket::class, Bin::class, Contract::class, CommodityRate::class,
        CostLine::class, Transfer::class, HistoryEntry::class, Elevator::class,
        Field::class, FieldOp::class, Invoice::class, SyncState::class],
    version = 13,
    exportSchema = false
)
/**
 * Room generates the bodies of these abstract DAO getters; callers reach every table only through
 * them.
 */
abstract class AppDb : RoomDatabase() {
    abstract fun tickets(): TicketDao
    abstract fun bins(): BinDao
    abstract fun contracts(): ContractDao
    abstract fun rates(): RateDao
    abstract fun transfers(): TransferDao
    abstract fun history(): HistoryDao
    abstract fun elevators(): ElevatorDao
    abstract fun fields(): FieldDao
    abstract fun fieldOps(): FieldOpDao
    abstract fun invoices(): InvoiceDao
    abstract fun syncState(): SyncStateDao

    companion object {
        /**
         * A version 1 file only keeps this tonnes-based table until MIGRATION_2_3 runs, because
         * that step drops it.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS bins (
    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL,
    commodity TEXT NOT NULL,
    capacityTonnes REAL NOT NULL,
    startingTonnes REAL NOT NULL,
    x REAL NOT NULL,
    y REAL NOT NULL,
    notes TEXT NOT NULL
)"""
                )
            }
        }

        // v2 stored bins in TONNES; v3 switches bins to BUSHELS and ADDS bin
        // contracts. The old bins table is dropped, not converted.
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("DROP TABLE IF EXISTS bins")
                // Plain CREATE TABLE, without IF NOT EXISTS, is enough here because the drop just
                // above always removes any earlier bins table.
                db.execSQL(
                    """CREATE TABLE bins (
    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL,
    commodity TEXT NOT NULL,
    capacityBushels REAL NOT NULL,
    startingBushels REAL NOT NULL,
    colonyBushels REAL NOT NULL,
    x REAL NOT NULL,
    y REAL NOT NULL,
    notes TEXT NOT NULL
)"""
                )
                // binId is a plain integer with no foreign-key clause, so SQLite does not tie
                // contracts to existing bins rows.
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS contracts (
    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    binId INTEGER NOT NULL,
    contractor TEXT NOT NULL,
    bushels REAL NOT NULL,
    pricePerBushel REAL NOT NULL,
    delivered INTEGER NOT NULL,
    notes TEXT NOT NULL
)"""
                )
            }
        }

        // Truck tickets: Gross+Tare+Net in KILOGRAMS, with ticket number /
        // date / driver / truck. The table is rebuilt and existing rows are
        // copied across.
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite can't redefine existing columns in place, so the table is rebuilt: create
                // a copy, fill it, drop the old table, then rename the copy.
                db.execSQL(
                    """CREATE TABLE tickets_new (
    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    ticketNumber TEXT NOT NULL, dateText TEXT NOT NULL,
    commodity TEXT NOT NULL, driver TEXT NOT NULL, truckId TEXT NOT NULL,
    fromLocation TEXT NOT NULL, toLocation TEXT NOT NULL,
    grossKg REAL NOT NULL, tareKg REAL NOT NULL, netKg REAL NOT NULL,
    photoPath TEXT, notes TEXT NOT NULL, createdAt INTEGER NOT NULL
)"""
                )
                // The INSERT has no column list, so values land by position. The SELECT order must
                // therefore follow the CREATE order above column for column, and the v3 tickets
                // table must already have every named column.
                db.execSQL(
                    """INSERT INTO tickets_new
SELECT id, ticketNumber, dateText, commodity, driver, truckId,
       fromLocation, toLocation, grossKg, tareKg, netKg,
       photoPath, notes, createdAt
FROM tickets"""
                )
                // The drop must come before the rename, since tickets_new cannot take the name
                // while the old table still holds it.
                db.execSQL("DROP TABLE tickets")
                db.execSQL("ALTER TABLE tickets_new RENAME TO tickets")
                // Grain economics: pay price per bushel + per-bushel cost lines.
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS commodity_rates (
    commodity TEXT NOT NULL PRIMARY KEY,
    payPerBushel REAL NOT NULL
)"""
                )
                // commodity_rates allows one row per commodity through its primary key, while
                // cost_lines can hold many per-bushel lines for the same commodity text.
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS cost_lines (
    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    commodity TEXT NOT NULL,
    label TEXT NOT NULL,
    perBushel REAL NOT NULL
)"""
                )
            }
        }

        // Per-commodity kg/bushel.
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // DEFAULT 0 fills the new column on existing rate rows, so the NOT NULL rule holds
                // for them. Those rows read 0 until the value is set.
                db.execSQL("ALTER TABLE commodity_rates ADD COLUMN kgPerBushel REAL NOT NULL DEFAULT 0")
            }
        }

        // Transfers out of a bin to a destination.
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Like contracts, transfers point at a bin only through an unconstrained binId
                // integer.
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS transfers (
    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    binId INTEGER NOT NULL,
    destination TEXT NOT NULL,
    bushels REAL NOT NULL,
    dateText TEXT NOT NULL,
    notes TEXT NOT NULL
)"""
                )
            }
        }

        // Change history — the audit trail + undo target.
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // undone is an INTEGER because SQLite has no boolean type; Room stores Kotlin
                // Booleans as 0 or 1.
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS history (
    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    at INTEGER NOT NULL,
    record TEXT NOT NULL,
    change TEXT NOT NULL,
    summary TEXT NOT NULL,
    snapshot TEXT NOT NULL,
    rowId INTEGER NOT NULL,
    undone INTEGER NOT NULL
)"""
                )
            }
        }

        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing bins get an empty-string location, so the column is NOT NULL from the
                // start.
                db.execSQL("ALTER TABLE bins ADD COLUMN location TEXT NOT NULL DEFAULT ''")
            }
        }

        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing tickets get contractId 0. AUTOINCREMENT ids start at 1, so 0 matches no
                // contracts row.
                db.execSQL("ALTER TABLE tickets ADD COLUMN contractId INTEGER NOT NULL DEFAULT 0")
            }
        }

        // Elevator logbook.
        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS elevators (
    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL,
    address TEXT NOT NULL,
    latitude REAL NOT NULL,
    longitude REAL NOT NULL,
    distanceKm REAL NOT NULL,
    notes TEXT NOT NULL
)"""
                )
            }
        }

        // GPS fields/acreage + field assignment on tickets.
        private val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Tickets link to fields by name text, not by id. Renaming a field therefore
                // changes which tickets match it.
                db.execSQL("ALTER TABLE tickets ADD COLUMN fieldName TEXT NOT NULL DEFAULT ''")
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS fields (
    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL, code TEXT NOT NULL, commodity TEXT NOT NULL,
    acres REAL NOT NULL, boundary TEXT NOT NULL, colorHex TEXT NOT NULL,
    notes TEXT NOT NULL
)"""
                )
                // field_ops also refer to fields by fieldName text rather than by id.
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS field_ops (
    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    fieldName TEXT NOT NULL, kind TEXT NOT NULL, dateText TEXT NOT NULL,
    acres REAL NOT NULL, cost REAL NOT NULL, notes TEXT NOT NULL
)"""
                )
            }
        }

        // Invoices.
        private val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // lines is a single TEXT column, so an invoice's line items live inside one value
                // of its row.
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS invoices (
    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    number TEXT NOT NULL, customer TEXT NOT NULL, customerAddress TEXT NOT NULL,
    dateText TEXT NOT NULL, basis TEXT NOT NULL, rate REAL NOT NULL,
    notes TEXT NOT NULL, paid INTEGER NOT NULL, lines TEXT NOT NULL,
    createdAt INTEGER NOT NULL
)"""
                )
            }
        }

        // Sync bookkeeping: one row per record, keyed by kind + local key,
        // with its fingerprint and a deleted (tombstone) flag.
        private val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The composite key (kind, localKey) allows one row per pair. Writing the same
                // pair again hits the primary-key constraint unless the insert replaces the row.
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS sync_state (
    kind TEXT NOT NULL,
    localKey TEXT NOT NULL,
    uid TEXT NOT NULL,
    updatedAt INTEGER NOT NULL,
    deleted INTEGER NOT NULL,
    fingerprint TEXT NOT NULL,
    PRIMARY KEY (kind, localKey)
)"""
                )
            }
        }

        @Volatile private var instance: AppDb? = null

        /**
         * Double-checked locking: the first read avoids the lock once the database exists. The
         * second read inside synchronized stops two racing threads from each building a database.
         * applicationContext keeps the singleton from holding an Activity.
         */
        fun get(context: Context): AppDb = instance ?: synchronized(this) {
            // Room chains these steps in order. For example, a version 10 file runs 10→11, 11→12
            // and 12→13 in turn. Leaving out any single step makes opening a file at or below that
            // version fail.
            instance ?: Room.databaseBuilder(
                context.applicationContext, AppDb::class.java, "norquay-scale.db"
            ).addMigrations(
                MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5,
                MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9,
                MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12, MIGRATION_12_13
            ).build().also { instance = it }
        }
    }
}
