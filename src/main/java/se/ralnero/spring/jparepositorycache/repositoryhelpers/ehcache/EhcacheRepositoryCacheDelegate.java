package se.ralnero.spring.jparepositorycache.repositoryhelpers.ehcache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sf.ehcache.Cache;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

import se.ralnero.spring.jparepositorycache.cache.CacheManager;
import se.ralnero.spring.jparepositorycache.cache.CacheWrapper;
import se.ralnero.spring.jparepositorycache.cache.ehcache.EhCacheManager;
import se.ralnero.spring.jparepositorycache.entityhelpers.EntityWithId;
import se.ralnero.spring.jparepositorycache.repositoryhelpers.RepositoryCacheDelegate;

/**
 * Repository cache delegate implemented using Ehcache.
 * This delegate knows which caches to use and creates cache wrappers from caches
 * together with their configurations. Cache access is delegated to the injected cache manager.
 * The delegate maintains two separate caches:
 * One cache for holding individual entities, using the entity cache key (typically the entity id)
 * to retrieve individual entities from the cache.
 * The second cache holds objects, such as lists of entities, originating from queries in which multiple
 * entities may be returned. The cache key in this cache identifies the query that generated the cached object.
 *
 * @param <T> Entity class that this cache is intended for.
 * @param <ID> Class of the identity attribute (primary key) of the entity.
 *
 */
public class EhcacheRepositoryCacheDelegate<T extends EntityWithId<?>, ID extends Serializable>
    implements RepositoryCacheDelegate<T>
    {
    /** Constant for the part used in the name of the cache holding individual entities. */
    public static final String SINGLE_ENTITY_CACHE_NAME_POSTFIX = "_singleEntityCache";
    /** Constant for the part used in the name of the cache holding multiple entities. */
    public static final String MULTIPLE_ENTITIES_CACHE_NAME_POSTFIX = "_multipleEntitiesCache";
    /** Constant for the number of objects allowed on the local heap of the cache holding individual entities. */
    public static final int SINGLE_ENTITITY_CACHE_MAX_ENTRIES_LOCAL_HEAP = 10000;
    /** Constant for the number of objects allowed on the local heap of the cache holding collections of entities. */
    protected static final int MULTIPLE_ENTITIES_CACHE_MAX_ENTRIES_LOCAL_HEAP = 100;

    /** Name used to identify the cache holding collections of entities. */
    protected String mMultipleEntitiesCacheName;
    /** Name used to identify the cache holding individual entities. */
    protected String mSingleEntityCacheName;

    /*
     * Object to use when working with the cache holding individual entities/objects and the cache
     * holding collections of entities/objects.
     */
    protected EhCacheManager mCacheManager;

    /** Configuration to use when creating the cache holding collections of entities/objects. */
    protected CacheConfiguration mMultipleEntitiesCacheConfiguration;
    /** Configuration to use when creating the cache holding individual entities/objects. */
    protected CacheConfiguration mSingleEntityCacheConfiguration;

    /**
     * Creates an instance of {@link CacheWrapper} holding an Ehcache {@link Cache}
     * which can be used to hold collections of entities.
     *
     * @return A {@link CacheWrapper} containing a newly created Ehcache {@link Cache} intended for holding lists
     * of entities.
     */
    protected CacheWrapper createMultipleEntitiesCache()
        {
        /* Assign default unique cache name if not one is already assigned. */
        if (mMultipleEntitiesCacheName == null)
            {
            // The name is only assigned here, lazily. Until getDelegateCaches has run or a name
            // has been set, the name is null, and every cache manager call passes a null cache
            // name.
            mMultipleEntitiesCacheName = UUID.randomUUID().toString() + MULTIPLE_ENTITIES_CACHE_NAME_POSTFIX;
            }

        if (mMultipleEntitiesCacheConfiguration == null)
            {
            // The default configuration is stored in the field, so later calls reuse the same
            // object. Because the cache is eternal, entries never expire by time. They leave only
            // by LRU eviction once the cache passes 100 entries, or by explicit eviction.
            mMultipleEntitiesCacheConfiguration =
                new CacheConfiguration()
                    .memoryStoreEvictionPolicy(MemoryStoreEvictionPolicy.LRU)
                    .eternal(true)
                    .maxEntriesLocalHeap(MULTIPLE_ENTITIES_CACHE_MAX_ENTRIES_LOCAL_HEAP);
            }
        // The name is always written into the configuration, even one set through the setter, so
        // the created cache carries the same name that the insert, find and evict methods pass to
        // the cache manager.
        mMultipleEntitiesCacheConfiguration.setName(mMultipleEntitiesCacheName);

        /* Create the actual cache and wrap it. */
        Cache theMultipleEntitiesCache = new Cache(mMultipleEntitiesCacheConfiguration);
        // The wrapper holds the Cache itself, not the configuration. Later changes to the
        // configuration field do not reach an already created cache.
        return new CacheWrapper(theMultipleEntitiesCache);
        }

    /**
     * Creates an instance of {@link CacheWrapper} holding an Ehcache {@link Cache}
     * which can be used to hold individual entities.
     *
     * @return A {@link CacheWrapper} containing a newly created Ehcache Cache intended for holding individual
     * entities.
     */
    protected CacheWrapper createSingleEntityCache()
        {
        /* Assign default unique cache name if not one is already assigned. */
        if (mSingleEntityCacheName == null)
            {
            mSingleEntityCacheName = UUID.randomUUID().toString() + SINGLE_ENTITY_CACHE_NAME_POSTFIX;
            }

        if (mSingleEntityCacheConfiguration == null)
            {
            // The default configuration is stored and reused, as above. Eternal entries are
            // removed only by LRU eviction beyond 10000 entries, or by explicit eviction.
            mSingleEntityCacheConfiguration =
                new CacheConfiguration()
                    .memoryStoreEvictionPolicy(MemoryStoreEvictionPolicy.LRU)
                    .eternal(true)
                    .maxEntriesLocalHeap(SINGLE_ENTITITY_CACHE_MAX_ENTRIES_LOCAL_HEAP);
            }
        mSingleEntityCacheConfiguration.setName(mSingleEntityCacheName);

        /* Create the actual cache and wrap it. */
        Cache theSingleEntityCache = new Cache(mSingleEntityCacheConfiguration);
        // The wrapper holds the Cache itself, not the configuration. Later changes to the
        // configuration field do not reach an already created cache.
        return new CacheWrapper(theSingleEntityCache);
        }

    /**
     * Insert entity into the cache holding individual entities.
     * Any previous entity in the cache with the same cache key will be replaced with
     * the entity given as parameter.
     *
     * @param inEntityCacheKey Cache key to use on entity in cache, i.e. entity id (primary key).
     * @param inEntity Entity to insert into the cache.
     */
    @Override
    public void insertEntityIntoSingleEntitiesCache(final String inEntityCacheKey, final T inEntity)
        {
        // An existing entry under the same key is replaced, not merged.
        mCacheManager.insertObjectIntoCache(mSingleEntityCacheName, inEntityCacheKey, inEntity);
        }

    /**
     * Insert the given object into the cache holding multiple entities/lists.
     * Any previous object in the cache for the given cache key will be replaced with
     * the object given as parameter.
     *
     * @param inCacheKey Cache key to use on object in cache, i.e. search parameters used to find
     * objects in the list.
     * @param inObject Object to insert into the cache.
     */
    @Override
    public void insertObjectIntoMultipleEntitiesCache(final String inCacheKey, final Object inObject)
        {
        // The key identifies the query, so two queries producing the same key share one entry.
        mCacheManager.insertObjectIntoCache(mMultipleEntitiesCacheName, inCacheKey, inObject);
        }

    /**
     * Attempt to remove an entity from the cache holding individual entities.
     *
     * @param inEntityCacheKey Cache key, i.e. primary key, of the entity.
     */
    @Override
    public void evictEntityFromSingleEntitiesCache(String inEntityCacheKey)
        {
        // Evicting the entity does not touch the multiple entities cache, so query results holding
        // it remain cached.
        mCacheManager.evictObjectFromCache(mSingleEntityCacheName, inEntityCacheKey);
        }

    /**
     * Remove all entities from the cache holding multiple entities.
     */
    @Override
    public void evictAllEntitiesFromMultipleEntitiesCache()
        {
        // This clears every cached query result at once, whatever entity or query produced it.
        mCacheManager.evictAllFromCache(mMultipleEntitiesCacheName);
        }

    /**
     * Remove all entities from the cache holding single entities.
     */
    @Override
    public void evictAllEntitiesFromSingleEntitiesCache()
        {
        mCacheManager.evictAllFromCache(mSingleEntityCacheName);
        }

    /**
     * Locate an individual entity in the cache.
     *
     * @param inEntityCacheKey Entity cache key, i.e. entity id, of the entity to find.
     * @return The entity found in the cache using the given key.
     */
    @Override
    public T findEntityInSingleEntitiesCache(String inEntityCacheKey)
        {
        // T is erased to its bound, so the runtime check here is only against EntityWithId. A
        // cached object of another entity type passes and fails later, at the caller.
        @SuppressWarnings("unchecked")
        T theEntity = (T)mCacheManager
            .getObjectFromCache(mSingleEntityCacheName, inEntityCacheKey);
        return theEntity;
        }

    /**
     * Locate an object, such as a list of entities, in the cache holding multiple entities.
     *
     * @param inCacheKey Search parameters to use as key when locating the object.
     * @return The object found in the cache using the given key.
     */
    @Override
    public Object findObjectInMultipleEntitiesCache(String inCacheKey)
        {
        // No cast is applied. The caller must know the type that was stored under this key.
        return mCacheManager.getObjectFromCache(mMultipleEntitiesCacheName, inCacheKey);
        }

    /**
     * Returns instances of {@link CacheWrapper} that are used by
     * an actual implementation of this delegate.
     * Two caches are created, one for holding individual entities and another one for holding collections of entities.
     *
     * @return List containing instances of {@link CacheWrapper} to be used with
     * an instance of this type of delegate.
     */
    @Override
    public List<CacheWrapper> getDelegateCaches()
        {
        // Each call creates two new Cache instances under the same names, single entity cache
        // first and multiple entities cache second. Callers therefore get a fresh pair on every
        // call.
        final List<CacheWrapper> theCaches = new ArrayList<>();
        CacheWrapper theCache = createSingleEntityCache();
        theCaches.add(theCache);

        theCache = createMultipleEntitiesCache();
        theCaches.add(theCache);
        return theCaches;
        }

    /**
     * @return Name used to identify the cache holding collections of entities.
     */
    @Override
    public String getMultipleEntitiesListCacheName()
        {
        return mMultipleEntitiesCacheName;
        }

    /**
     * Set this before getDelegateCaches. Changing it afterwards makes later lookups use a name
     * that no created cache was given.
     */
    @Override
    public void setMultipleEntitiesListCacheName(final String inMultipleEntitiesListCacheName)
        {
        this.mMultipleEntitiesCacheName = inMultipleEntitiesListCacheName;
        }

    /**
     * @return Name used to identify the cache holding individual entities.
     */
    @Override
    public String getSingleEntitiesCacheName()
        {
        return mSingleEntityCacheName;
        }

    /**
     * @param inSingleEntitiesCacheName Name to use for the cache holding individual entities.
     */
    @Override
    public void setSingleEntitiesCacheName(final String inSingleEntitiesCacheName)
        {
        // Set this before getDelegateCaches. A later change leaves the already created cache under
        // its old name.
        this.mSingleEntityCacheName = inSingleEntitiesCacheName;
        }

    /**
     * This returns the stored configuration object itself, so changes made through it affect any
     * cache created afterwards.
     */
    public CacheConfiguration getMultipleEntitiesCacheConfiguration()
        {
        return mMultipleEntitiesCacheConfiguration;
        }

    /**
     * A configuration set here replaces the default. Its name is overwritten with the delegate's
     * cache name when the cache is created.
     */
    public void setMultipleEntitiesCacheConfiguration(
        CacheConfiguration inMultipleEntitiesCacheConfiguration)
        {
        this.mMultipleEntitiesCacheConfiguration = inMultipleEntitiesCacheConfiguration;
        }

    public CacheConfiguration getSingleEntityCacheConfiguration()
        {
        return mSingleEntityCacheConfiguration;
        }

    /**
     * A configuration set here replaces the default. Its name is overwritten with the delegate's
     * cache name when the cache is created.
     */
    public void setSingleEntityCacheConfiguration(CacheConfiguration inSingleEntityCacheConfiguration)
        {
        this.mSingleEntityCacheConfiguration = inSingleEntityCacheConfiguration;
        }

    /**
     * @param inCacheManager Cache manager used to access the caches of this delegate.
     * Must be an {@link EhCacheManager}.
     */
    @Override
    public void setCacheManager(CacheManager inCacheManager)
        {
        // Any other CacheManager implementation makes this cast throw a ClassCastException.
        mCacheManager = (EhCacheManager)inCacheManager;
        }

    }
