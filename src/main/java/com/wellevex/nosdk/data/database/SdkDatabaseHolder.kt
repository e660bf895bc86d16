package com.wellevex.nosdk.data.database

import androidx.room.Room
import com.wellevex.common.provider.OmniCommonToolInitProvider

/**
 * Opens the SDK's database once, with the app context; null while there is no context.
 */
object SdkDatabaseHolder {
    private var database: SdkDatabase? = null

    @JvmStatic
    @Synchronized
    fun getDatabase(): SdkDatabase? {
        if (database == null) {
            val context = OmniCommonToolInitProvider.getAppContext() ?: return null
            database = Room.databaseBuilder(context, SdkDatabase::class.java, "nosdk_database").build()
        }
        return database
    }
}
