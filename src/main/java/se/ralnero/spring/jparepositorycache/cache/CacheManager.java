package se.ralnero.spring.jparepositorycache.cache;

import java.util.List;

import se.ralnero.spring.jparepositorycache.repositoryhelpers.RepositoryCacheDelegate;

/**
 * Defines an interface for manipulating the objects in different caches.
 *
 */
public interface CacheManager
{
    /**
     * Insert an object into the named cache.
     *
     * @param inCacheName Name of cache to insert object into.
     * @param inCacheKey Key under which to cache the object.
     * @param inObjectToCache Object to cache.
     */
    void insertObjectIntoCache(String inCacheName, String inCacheKey, Object inObjectToCache);

    /**
     * Evict one object from the named cache.
     *
     * @param inCacheName Name of cache from which to remove the object.
     * @param inCacheKey Key of object to remove from the cache.
     */
    void evictObjectFromCache(String inCacheName, String inCacheKey);

    /**
     * Evicts all objects from the named cache.
     *
     * @param inCacheName Name of cache to evict.
     */
    void evictAllFromCache(String inCacheName);

    /**
     * Returns the object stored in the named cache under the supplied key.
     *
     * @param inCacheName Name of cache to get object from.
     * @param inCacheKey Key of object to get.
     * @return Object stored in the named cache, under the supplied key, or {@code null} if no
     * such object exists.
     */
    Object getObjectFromCache(String inCacheName, String inCacheKey);

    /**
     * Returns all cache delegates.
     *
     * @return All cache delegates.
     */
    List<RepositoryCacheDelegate<?>> getCacheDelegates();

    /**
     * Set the cache delegates for this cache manager.
     *
     * @param inCacheDelegates Cache delegates to set.
     */
    void setCacheDelegates(List<RepositoryCacheDelegate<?>> inCacheDelegates);
}
