package com.nornevo.android.robospice.services

import android.app.Application
import com.octo.android.robospice.SpiceService
import com.octo.android.robospice.persistence.CacheManager
import com.octo.android.robospice.persistence.ObjectPersister
import com.octo.android.robospice.persistence.ObjectPersisterFactory
import com.octo.android.robospice.persistence.memory.LruCache
import com.octo.android.robospice.persistence.memory.LruCacheObjectPersister

/**
 * Runs the Spring Android requests, whose JSON Jackson 2 reads. Results are cached in memory,
 * one cache a result class, for the life of the process.
 */
class Jackson2SpringAndroidSpiceService : SpiceService() {
    override fun createCacheManager(application: Application): CacheManager {
        val cacheManager = CacheManager()
        cacheManager.addPersister(object : ObjectPersisterFactory(application) {
            override fun <DATA> createObjectPersister(clazz: Class<DATA>): ObjectPersister<DATA> =
                LruCacheObjectPersister(clazz, LruCache(cacheSize))
        })
        return cacheManager
    }

    companion object {
        private const val cacheSize = 16
    }
}
