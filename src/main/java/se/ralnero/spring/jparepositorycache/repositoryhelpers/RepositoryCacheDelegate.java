package se.ralnero.spring.jparepositorycache.repositoryhelpers;

import java.util.List;

import se.ralnero.spring.jparepositorycache.cache.CacheManager;
import se.ralnero.spring.jparepositorycache.cache.CacheWrapper;
import se.ralnero.spring.jparepositorycache.entityhelpers.EntityWithId;

/**
 * Defines an interface for delegates used to cache and invalidate any number of
 * database entity objects.
 * 
 *
 */
public interface RepositoryCacheDelegate<T extends EntityWithId<?>>
{
	/**
	 * Returns the cached object, if any for the provided key.
	 * 
	 * @param inKey Key of object to find.
	 * @return Cached object or {@code null} if no object is cached under the
	 * supplied key.
	 */
	Object findObjectInMultipleEntitiesCache(final String inKey);

	/**
	 * Returns a cached entity under the supplied key, if any.
	 * 
	 * @param inKey Key of entity to find.
	 * @return Cached entity or {@code null} if no entity is cached under the
	 * supplied key.
	 */
	T findEntityInSingleEntitiesCache(final String inKey);

	/**
	 * Invalidates all entities in the single entities cache.
	 */
	void evictAllEntitiesFromSingleEntitiesCache();

	/**
	 * Invalidates objects containing all entities from the cache.
	 */
	void evictAllEntitiesFromMultipleEntitiesCache();

	/**
	 * Invalidates the entity cached under the supplied key, if any.
	 * 
	 * @param inKey Key of entity to invalidate.
	 */
	void evictEntityFromSingleEntitiesCache(final String inKey);

	/**
	 * Place an arrays or lists of entities into a cache.
	 * Arrays or lists of entities are placed into a separate lists cache.
	 * 
	 * @param inCacheKey Cache key.
	 * @param inObject The object to cache containing an array or list of entities.
	 */
	void insertObjectIntoMultipleEntitiesCache(final String inCacheKey, final Object inObject);
	
	/**
	 * Store an entity in the entity cache.
	 * 
	 * @param inKey Entity cache key.
	 * @param inEntity Entity to cache.
	 */
	void insertEntityIntoSingleEntitiesCache(final String inKey, final T inEntity);

	/**
	 * Returns the caches managed by this delegate.
	 *
	 * @return Delegate's caches.
	 */
	List<CacheWrapper> getDelegateCaches();

	/**
	 * Set the name of the cache containing single entities.
	 *
	 * @param inCacheName Name of cache containing single entities.
	 */
	void setSingleEntitiesCacheName(final String inCacheName);

	/**
	 * Returns the name of the cache containing single entities.
	 *
	 * @return Name of entities cache.
	 */
	String getSingleEntitiesCacheName();

	/**
	 * Set the name of the cache containing list of multiple entities.
	 *
	 * @param inCacheName Name of cache containing multiple entities.
	 */
	void setMultipleEntitiesListCacheName(final String inCacheName);

	/**
	 * Returns the name of the cache containing list of multiple entities.
	 *
	 * @return Name of the cache containing list of multuiple entities.
	 */
	String getMultipleEntitiesListCacheName();

	/**
	 * Set the cache manager used by this cache delegate to manipulate the cache(s).
	 *
	 * @param inCacheManager Cache manager to use.
	 */
	void setCacheManager(final CacheManager inCacheManager);
}
