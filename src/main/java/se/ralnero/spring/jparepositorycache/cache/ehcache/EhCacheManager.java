package se.ralnero.spring.jparepositorycache.cache.ehcache;

import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.Configuration;

import org.springframework.context.Lifecycle;

import se.ralnero.spring.jparepositorycache.cache.CacheManager;
import se.ralnero.spring.jparepositorycache.cache.CacheWrapper;
import se.ralnero.spring.jparepositorycache.repositoryhelpers.RepositoryCacheDelegate;

/**
 * Implements an Ehcache-based cache.
 *
 */
public class EhCacheManager
    implements Lifecycle, CacheManager
{
    /**
     * Ehcache cache manager.
     */
    protected net.sf.ehcache.CacheManager mEhCacheManager;
    /**
     * Ehcache cache manager configuration.
     * If this is supplied, it will be used to configure the Ehcache cache manager.
     */
    protected Configuration mEhcacheCacheManagerConfiguration;
    /**
     * List of all cache delegates.
     */
    protected List<RepositoryCacheDelegate<?>> mCacheDelegates = new ArrayList<>();

    //---------------------------------------------------------------------------
    // Lifecycle implementation.
    //---------------------------------------------------------------------------

    /**
     * Starts the cache manager.
     */
    protected void startCacheManager()
    {
        if (mEhcacheCacheManagerConfiguration == null)
        {
            // Without a configuration, Ehcache builds its manager from its own default
            // configuration lookup.
            mEhCacheManager = net.sf.ehcache.CacheManager.newInstance();
        } else {
            mEhCacheManager = net.sf.ehcache.CacheManager.newInstance(mEhcacheCacheManagerConfiguration);
        }

        // Delegates must be set before start; delegates added to the list afterwards get no cache
        // manager and their caches are never registered.
        for (final RepositoryCacheDelegate<?> theCacheDelegate : mCacheDelegates)
        {
            theCacheDelegate.setCacheManager(this);

            /* Get the cache delegate's native caches and add them to the Ehcache cache manager. */
            final List<CacheWrapper> theDelegateCaches = theCacheDelegate.getDelegateCaches();
            for (final CacheWrapper theCacheWrapper : theDelegateCaches)
            {
                // A wrapper around anything other than an Ehcache Cache fails here with a
                // ClassCastException and aborts startup. A supplied configuration keeps the caches
                // added by an earlier start, so on a restart those are kept instead.
                final Cache theNativeCache = (Cache) theCacheWrapper.getWrappedCache();
                mEhCacheManager.addCacheIfAbsent(theNativeCache);
            }
        }
    }

    //---------------------------------------------------------------------------
    // JPA repository cache manager implementation.
    //---------------------------------------------------------------------------

    @Override
    public void insertObjectIntoCache(final String inCacheName, final String inCacheKey,
        final Object inObjectToCache)
    {
        // Every cache operation requires start to have run; before start or after stop
        // mEhCacheManager is null and this throws. A cache name that was never registered yields a
        // null cache.
        final Cache theCache = mEhCacheManager.getCache(inCacheName);
        final Element theNewCacheElement = new Element(inCacheKey, inObjectToCache);
        theCache.put(theNewCacheElement);
    }

    @Override
    public void evictObjectFromCache(final String inCacheName, final String inCacheKey)
    {
        final Cache theCache = mEhCacheManager.getCache(inCacheName);
        theCache.remove(inCacheKey);
    }

    @Override
    public void evictAllFromCache(final String inCacheName)
    {
        final Cache theCache = mEhCacheManager.getCache(inCacheName);
        theCache.removeAll();
    }

    @Override
    public Object getObjectFromCache(final String inCacheName, final String inEntityCacheKey)
    {
        final Cache theCache = mEhCacheManager.getCache(inCacheName);
        final Element theCacheElement = theCache.get(inEntityCacheKey);
        // A missing key gives a null element, reported as null, so a cached null value and an
        // absent key look the same to callers.
        return theCacheElement != null ? theCacheElement.getObjectValue() : null;
    }

    //---------------------------------------------------------------------------
    // Lifecycle implementation.
    //---------------------------------------------------------------------------

    @Override
    public void start()
    {
        startCacheManager();
    }

    @Override
    public void stop()
    {
        // After shutdown the manager is cleared so isRunning reports false and a later start
        // builds a fresh instance, re-adding the delegate caches.
        mEhCacheManager.shutdown();
        mEhCacheManager = null;
    }

    @Override
    public boolean isRunning()
    {
        // Running state is derived only from whether an Ehcache manager instance exists.
        return mEhCacheManager != null;
    }

    //---------------------------------------------------------------------------
    // Getters and setters.
    //---------------------------------------------------------------------------

    @Override
    public List<RepositoryCacheDelegate<?>> getCacheDelegates()
    {
        return mCacheDelegates;
    }

    @Override
    public void setCacheDelegates(final List<RepositoryCacheDelegate<?>> inCacheDelegates)
    {
        mCacheDelegates = inCacheDelegates;
    }

    public Configuration getEhcacheCacheManagerConfiguration()
    {
        return mEhcacheCacheManagerConfiguration;
    }

    public void setEhcacheCacheManagerConfiguration(final Configuration inEhcacheCacheManagerConfiguration)
    {
        mEhcacheCacheManagerConfiguration = inEhcacheCacheManagerConfiguration;
    }

    public net.sf.ehcache.CacheManager getEhCacheManager()
    {
        return mEhCacheManager;
    }
}
