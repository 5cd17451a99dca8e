/*
 * Stores card transactions in one SQLite table through SQLiteOpenHelper. The companion object
 * holds the column names, getters that return them, three transaction type strings, cursor helpers
 * that read a column by name, and the CREATE TABLE statement. onCreate builds the table at schema
 * version 6, and onUpgrade brings older files to the same column set. The CREATE statement and the
 * upgrade steps must therefore list the same columns.
 */
package com.nornevo.android.data

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.text.DateFormat
import java.util.Date
import java.util.GregorianCalendar

/**
 * Only code in the same module can construct it; each instance opens the file named by
 * databaseName at databaseVersion.
 */
class TransactionDatabase internal constructor(context: Context)  : SQLiteOpenHelper(context,databaseName,null, databaseVersion){
    /**
     * The companion is named columns, so its members can be reached as
     * TransactionDatabase.columns.x as well as TransactionDatabase.x.
     */
    companion object columns {
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade on the next open of an older file. A
         * new column then needs both an entry in tableColumnsSql and an onUpgrade step guarded by
         * the previous version.
         */
        private const val databaseVersion = 6
        private const val databaseName = "norneVo.db"
        const val tableName = "card_transactions_device"

        const val idColumn = "_id"
        /**
         * xid, transType, total and the other constants without a Column suffix are column names
         * too.
         */
        const val xid = "xid"
        const val authCodeColumn = "auth_code"
        const val transType = "trans_type"
        const val succeededColumn = "succeeded"
        const val errorColumn = "error"
        const val transTimeColumn = "trans_time"
        const val testModeColumn = "test_mode"
        const val total = "total"
        const val authAmountColumn = "auth_amount"
        const val balanceColumn = "balance"
        const val cardNameColumn = "card_name"
        const val descriptionColumn = "description"
        const val customerEmailColumn = "customer_email"
        /**
         * The stored names begin with item_2_, which existing databases already use. Changing any
         * constant's value breaks reads of files whose columns were created with the old text.
         */
        const val itemNameColumn = "item_2_name"
        const val itemAmountColumn = "item_2_amount"
        const val customerNameColumn = "customer_name"
        const val postalCodeColumn = "postal_code"
        const val cardLast4Column = "card_last_4"
        const val cardExpDateColumn = "card_exp_date"
        const val transactionDataSource = "transaction_data_source"
        const val aidColumn = "aid"
        const val applicationPreferredNameColumn = "application_preferred_name"
        const val applicationLabelColumn = "application_label"
        const val pinStatementColumn = "pin_statement"
        const val cryptogramTypeColumn = "cryptogram_type"
        const val panColumn = "pan"
        const val transactionVerificationResult = "transaction_verification_result"
        const val cardHolderVerificationResultColumn = "card_holder_verification_result"
        const val issuerApplicationDataColumn = "issuer_application_data"
        const val unpredictableNumber = "unpredictable_number"
        const val invoiceNumberColumn = "invoice_number"

        /**
         * Each get function below returns its matching constant unchanged; getTotalColumn returns
         * total.
         */
        fun getIdColumn(): String {
            return idColumn
        }

        fun getInvoiceNumberColumn(): String {
            return invoiceNumberColumn
        }

        fun getIssuerApplicationDataColumn(): String {
            return issuerApplicationDataColumn
        }

        fun getItemAmountColumn(): String {
            return itemAmountColumn
        }

        fun getItemNameColumn(): String {
            return itemNameColumn
        }

        fun getPanColumn(): String {
            return panColumn
        }

        fun getPinStatementColumn(): String {
            return pinStatementColumn
        }

        fun getPostalCodeColumn(): String {
            return postalCodeColumn
        }

        fun getAidColumn(): String {
            return aidColumn
        }

        fun getApplicationLabelColumn(): String {
            return applicationLabelColumn
        }

        fun getSucceededColumn(): String {
            return succeededColumn
        }

        fun getApplicationPreferredNameColumn(): String {
            return applicationPreferredNameColumn
        }

        fun getTestModeColumn(): String {
            return testModeColumn
        }

        fun getAuthAmountColumn(): String {
            return authAmountColumn
        }

        fun getTransTimeColumn(): String {
            return transTimeColumn
        }

        fun getAuthCodeColumn(): String {
            return authCodeColumn
        }

        fun getBalanceColumn(): String {
            return balanceColumn
        }

        fun getTotalColumn(): String {
            return total
        }

        fun getCardExpDateColumn(): String {
            return cardExpDateColumn
        }

        fun getCardHolderVerificationResultColumn(): String {
            return cardHolderVerificationResultColumn
        }

        fun getCardLast4Column(): String {
            return cardLast4Column
        }

        fun getCardNameColumn(): String {
            return cardNameColumn
        }

        fun getTransactionDataSourceColumn(): String {
            return transactionDataSource
        }

        fun getCryptogramTypeColumn(): String {
            return cryptogramTypeColumn
        }

        fun getTransactionVerificationResultColumn(): String {
            return transactionVerificationResult
        }

        fun getTransTypeColumn(): String {
            return transType
        }

        fun getUnpredictableNumberColumn(): String {
            return unpredictableNumber
        }

        fun getXidColumn(): String {
            return xid
        }

        fun getTableName(): String {
            return tableName
        }

        fun getCustomerEmailColumn(): String {
            return customerEmailColumn
        }

        const val chargeType = "CHARGE"
        const val creditType = "CREDIT"
        const val voidType = "VOID"

        fun getChargeType(): String {
            return chargeType
        }

        fun getCustomerNameColumn(): String {
            return customerNameColumn
        }

        fun getCreditType(): String {
            return creditType
        }

        fun getVoidType(): String {
            return voidType
        }

        fun getDescriptionColumn(): String {
            return descriptionColumn
        }

        fun getErrorColumn(): String {
            return errorColumn
        }

        // General data reader
        fun readString(cursor: Cursor, colName:String):String? {
            // Looks the column up by name on the cursor's current row. An SQL NULL and any
            // exception from the cursor both yield null, and the exception is only logged.
            var value:String? = null
            try {
                val colIndex = cursor.getColumnIndex(colName)
                if (!cursor.isNull(colIndex)) {
                    value = cursor.getString(colIndex)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return value
            }
            return value
        }
        // General data reader
        fun readDouble(cursor: Cursor, colName: String?): Double? {
            // A null column name returns null without touching the cursor.
            if (colName == null) {
                return null
            }
            try {
                val colIndex = cursor.getColumnIndex(colName)
                // Checking isNull first keeps an SQL NULL as null rather than whatever getDouble
                // returns for it; any cursor exception also gives null.
                return if (!cursor.isNull(colIndex)) {
                    cursor.getDouble(colIndex)
                } else null
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }

        }
        // Parses the stored yyyyMMddHHmmss transaction time and formats it with each given format
        fun parseTransTime(cursor: Cursor, vararg formats: DateFormat): Array<String?>? {
            // Any failure returns null rather than a partial array: a null time fails at the !!,
            // one shorter than 14 characters fails at substring, and non-numeric text fails at
            // parseInt.
            try {
                val transTime =
                    readString(cursor, transTimeColumn)
                val year = Integer.parseInt(transTime!!.substring(0, 4))
                // Calendar months count from 0, so a stored "12" becomes 11 and a stored "01"
                // becomes 0.
                val month = Integer.parseInt(transTime.substring(4, 6)) - 1
                val day = Integer.parseInt(transTime.substring(6, 8))
                val hour = Integer.parseInt(transTime.substring(8, 10))
                val minute = Integer.parseInt(transTime.substring(10, 12))
                val second = Integer.parseInt(transTime.substring(12, 14))
                // The calendar uses the device's default time zone and is lenient, so an
                // out-of-range field such as month "13" rolls into the next year instead of
                // failing.
                val calendar = GregorianCalendar(year, month, day, hour, minute, second)
                val date: Date = calendar.time
                // There is one result per format, in the same order; with no formats the result is
                // an empty array, not null.
                val results = arrayOfNulls<String>(formats.size)
                for (i in formats.indices) {
                    results[i] = formats[i].format(date)
                }
                return results
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }

        }

        /**
         * Gives the column order and types for a fresh table: _id is an autoincrement key, total,
         * auth_amount, balance and item_2_amount are REAL, and every other column is TEXT.
         */
        private val tableColumnsSql = " ("+idColumn+" INTEGER PRIMARY KEY AUTOINCREMENT, " +
                xid + " TEXT, " +
                authCodeColumn + " TEXT, " +
                transType + " TEXT, " +
                succeededColumn + " TEXT, " +
                errorColumn + " TEXT, " +
                transTimeColumn + " TEXT, " +
                testModeColumn + " TEXT, " +
                total + " REAL, " +
                authAmountColumn + " REAL, " +
                balanceColumn + " REAL, " +
                cardNameColumn + " TEXT, " +
                descriptionColumn  + " TEXT, "+
                customerEmailColumn+" TEXT, "+
                itemNameColumn+" TEXT, "+
                itemAmountColumn+ " REAL, "+
                customerNameColumn + " TEXT, " +
                postalCodeColumn + " TEXT, "  +
                cardLast4Column + " TEXT, "  +
                cardExpDateColumn + " TEXT ," +
                transactionDataSource + " TEXT, " +
                aidColumn + " TEXT, " +
                applicationPreferredNameColumn + " TEXT, " +
                applicationLabelColumn + " TEXT," +
                pinStatementColumn + " TEXT," +
                cryptogramTypeColumn + " TEXT, " +
                panColumn + " TEXT, " +
                transactionVerificationResult + " TEXT, " +
                cardHolderVerificationResultColumn + " TEXT, " +
                issuerApplicationDataColumn + " TEXT, " +
                unpredictableNumber + " TEXT, " +
                invoiceNumberColumn  + " TEXT" + ");"

        /**
         * Run by onCreate and by the version 1 upgrade, so both build the table from the same
         * definition.
         */
        private val createTableSql = "CREATE TABLE " + tableName + tableColumnsSql
    }

    /**
     * Runs only when the database file has no schema yet. An exception is logged and not rethrown,
     * so SQLiteOpenHelper still records the current version after it returns.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        try {
            db?.apply {
                execSQL(createTableSql)
            }
        } catch (e:Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The steps for versions 3 to 6 are cumulative. A file at version 3 opened at version 6 runs
     * the 4, 5 and 6 steps and gains 4 + 11 + 1 = 16 columns, while a file already at 5 gains only
     * invoice_number.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        try {
            db?.apply {
                if (oldVersion != 0 && newVersion != 0) {
                    // A version 1 file is dropped and recreated with every current column, so all
                    // its rows are lost and none of the ALTER steps run.
                    if (oldVersion == 1 && newVersion >= 2) {
                        execSQL("DROP TABLE IF EXISTS $tableName")
                        execSQL(createTableSql)
                    } else {
                        // Each step brings the schema one version forward
                        if (oldVersion <= 2 && newVersion >= 3) {
                            execSQL("ALTER TABLE $tableName ADD COLUMN $itemNameColumn TEXT;")
                            execSQL("ALTER TABLE $tableName ADD COLUMN $itemAmountColumn REAL;" )
                        }
                        if(oldVersion <= 3 && newVersion >= 4){
                            execSQL("ALTER TABLE $tableName ADD COLUMN $customerNameColumn TEXT;")
                            execSQL("ALTER TABLE $tableName ADD COLUMN $postalCodeColumn TEXT;")
                            execSQL("ALTER TABLE $tableName ADD COLUMN $cardLast4Column TEXT;")
                            execSQL("ALTER TABLE $tableName ADD COLUMN $cardExpDateColumn TEXT;")
                        }
                        if (oldVersion <= 4 && newVersion >= 5) {
                            execSQL("ALTER TABLE $tableName ADD COLUMN $transactionDataSource TEXT;")
                            execSQL("ALTER TABLE $tableName ADD COLUMN $aidColumn TEXT;")
                            execSQL("ALTER TABLE $tableName ADD COLUMN $applicationPreferredNameColumn TEXT;")
                            execSQL("ALTER TABLE $tableName ADD COLUMN $applicationLabelColumn TEXT;")
                            execSQL("ALTER TABLE $tableName ADD COLUMN $pinStatementColumn TEXT;")
                            execSQL("ALTER TABLE $tableName ADD COLUMN $cryptogramTypeColumn TEXT;")
                            execSQL("ALTER TABLE $tableName ADD COLUMN $panColumn TEXT;")
                            execSQL("ALTER TABLE $tableName ADD COLUMN $transactionVerificationResult TEXT;")
                            execSQL("ALTER TABLE $tableName ADD COLUMN $cardHolderVerificationResultColumn TEXT;")
                            execSQL("ALTER TABLE $tableName ADD COLUMN $issuerApplicationDataColumn TEXT;")
                            execSQL("ALTER TABLE $tableName ADD COLUMN $unpredictableNumber TEXT;")
                        }
                        if (oldVersion <= 5 && newVersion >= 6) {
                            execSQL("ALTER TABLE $tableName ADD COLUMN $invoiceNumberColumn TEXT;")
                        }
                    }
                }
            }
        } catch (e:Exception) {
            // An exception is logged and not rethrown, so SQLiteOpenHelper commits the new version
            // with only the steps that ran before it; the rest are not retried on a later open.
            e.printStackTrace()
        }

    }
}
