package se.ralnero.spring.jparepositorycache.repositoryhelpers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

import se.ralnero.spring.jparepositorycache.entityhelpers.EntityWithId;
import se.ralnero.spring.jparepositorycache.repositoryhelpers.ehcache.EhcacheRepositoryCacheDelegate;

/**
 * Default caching JPA repository.
 *  
 */

@NoRepositoryBean
public class CachingJpaRepository<T extends EntityWithId<?>, ID extends Serializable> implements JpaRepositoryEntityWithGetId<T, ID>
{
	/**
	 * Key prefix for cached entity ids.
	 */
	protected final static String SINGLE_ENTITIES_CACHE_KEY_PREFIX = "entity";
	/**
	 * Key prefix used for caching all entities.
	 */
	protected final static String ALL_ENTITIES_LIST_CACHE_KEY_PREFIX = "allEntitiesUnordered";
	/**
	 * Key prefix used for caching result of the operation of getting all entities sorted.
	 */
	protected final static String ALL_ENTITIES_SORTEDLIST_CACHE_KEY_PREFIX = "allEntitiesSorted";

	/**
	 * The JPA repository whose operations are cached by this wrapping repository..
	 */
	protected JpaRepository<T, ID> mRepositoryDelegate;
	/**
	 * Cache used by this caching repository.
	 */
	protected RepositoryCacheDelegate<T> mCacheDelegate;

	/**
	 * {@inheritDoc}
 	 *
 	 * @param inPageable {@inheritDoc}
	 * @return {@inheritDoc}
	 */
	@Override
	public Page<T> findAll(final Pageable inPageable)
	{
		/* Cache key is built from the page number, page size, offset and sort criteria. */
		final String theCacheKey = "page" + inPageable.getPageNumber() +
				"pageSize" + inPageable.getPageSize() +
				"offset" + inPageable.getOffset() +
				"sort" + inPageable.getSort();
		// Example key for page 2, size 20, unsorted: "page2pageSize20offset40sortUNSORTED" (the
		// sort text is whatever Sort.toString gives). Page results share the multiple entities
		// cache with the list results.
		Page<T> theEntitiesPage = (Page<T>) mCacheDelegate.findObjectInMultipleEntitiesCache(theCacheKey);
		if (theEntitiesPage == null)
		{
			theEntitiesPage = mRepositoryDelegate.findAll(inPageable);
			mCacheDelegate.insertObjectIntoMultipleEntitiesCache(theCacheKey, theEntitiesPage);
		}

		return theEntitiesPage;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param inEntity {@inheritDoc}
	 * @param <S>{@inheritDoc}
	 * @return {@inheritDoc}
	 */	
	@Override
	public <S extends T> S save(final S inEntity)
	{
		// The entity returned by the delegate is cached rather than the argument, since its id may
		// only be assigned by the save.
		final S theSavedEntity = mRepositoryDelegate.save(inEntity);
		// The key needs a non-null id; the saved entity is expected to have one, otherwise
		// getId().toString() throws.
		final String theCacheKey = createCacheKeyForSingleEntity(theSavedEntity);

		/* Insert stored entity into cache. */
		mCacheDelegate.insertEntityIntoSingleEntitiesCache(theCacheKey, theSavedEntity);
		/* Invalidates all cached entity lists. */
		mCacheDelegate.evictAllEntitiesFromMultipleEntitiesCache();

		return theSavedEntity;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param inId {@inheritDoc}
	 * @return {@inheritDoc}
	 */
	@Override
	public T findOne(final ID inId)
	{
		/* Check if cached entity. */
		final String theCacheKey = createCacheKeyForSingleEntityId(inId);
		T theEntity = mCacheDelegate.findEntityInSingleEntitiesCache(theCacheKey);

		// A null id reaches createCacheKeyForSingleEntityId first and throws before the database
		// is consulted.
		if (theEntity == null)
		{
			theEntity = mRepositoryDelegate.findOne(inId);
			
			/* Insert found entity into cache. */
			if (theEntity != null)
			{
				// Absent entities are not cached, so repeated lookups of a missing id always go to
				// the database.
				mCacheDelegate.insertEntityIntoSingleEntitiesCache(theCacheKey, theEntity);
			}
		}

		return theEntity;
	}
	
	/**
	 * {@inheritDoc}
	 *
	 * @param inId {@inheritDoc}
	 * @return {@inheritDoc}
	 */	
	@Override
	public boolean exists(final ID inId)
	{
		// Existence and count always go to the database, bypassing both caches.
		return mRepositoryDelegate.exists(inId);
	}
	
	/**
	 * {@inheritDoc}
	 *
	 * @return {@inheritDoc}
	 */	
	@Override
	public long count()
	{
		return mRepositoryDelegate.count();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param inId {@inheritDoc}
	 */
	@Override
	public void delete(final ID inId)
	{
		// The key is built before deleting so the eviction uses the same id-based key used on
		// insert.
		final String theCacheKey = createCacheKeyForSingleEntityId(inId);
		// The database delete runs first; if it throws, neither cache is touched.
		mRepositoryDelegate.delete(inId);

		/* Invalidates all cached entity lists. */
		mCacheDelegate.evictAllEntitiesFromMultipleEntitiesCache();
		/* Invalidates cached individual entity. */
		mCacheDelegate.evictEntityFromSingleEntitiesCache(theCacheKey);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param inEntity {@inheritDoc}
	 */
	@Override
	public void delete(final T inEntity)
	{
		// The entity must carry a non-null id, otherwise key creation throws before anything is
		// deleted.
		final String theCacheKey = createCacheKeyForSingleEntity(inEntity);
		mRepositoryDelegate.delete(inEntity);

		/* Invalidates all cached entity lists. */
		mCacheDelegate.evictAllEntitiesFromMultipleEntitiesCache();
		/* Invalidates cached individual entity. */
		mCacheDelegate.evictEntityFromSingleEntitiesCache(theCacheKey);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param inEntities {@inheritDoc}
	 */
	@Override
	public void delete(final Iterable<? extends T> inEntities)
	{
		// The iterable is traversed twice, once by the delegate and once here, so it must be
		// re-iterable.
		mRepositoryDelegate.delete(inEntities);

		/* Invalidates all cached entity lists. */
		mCacheDelegate.evictAllEntitiesFromMultipleEntitiesCache();
		/* Invalidates cached individual entities. */
		for (T theEntity : inEntities)
		{
			final String theCacheKey = createCacheKeyForSingleEntity(theEntity);
			mCacheDelegate.evictEntityFromSingleEntitiesCache(theCacheKey);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deleteAll()
	{
		// Both caches are cleared entirely, since every cached entity and list is now stale.
		mRepositoryDelegate.deleteAll();

		/* Invalidates all cached entity lists. */
		mCacheDelegate.evictAllEntitiesFromMultipleEntitiesCache();
		/* Invalidates all cached individual entities. */
		mCacheDelegate.evictAllEntitiesFromSingleEntitiesCache();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return {@inheritDoc}
	 */
	@Override
	public List<T> findAll()
	{
		/* Check if unsorted full entities list is cached. */
		List<T> theEntities = (List<T>) mCacheDelegate.findObjectInMultipleEntitiesCache(ALL_ENTITIES_LIST_CACHE_KEY_PREFIX);

		// An empty list is still cached, so a repeated call on an empty table does not hit the
		// database.
		if (theEntities == null)
		{
			theEntities = mRepositoryDelegate.findAll();
			/* Insert the list of all entities into the multiple entities cache. */
			mCacheDelegate.insertObjectIntoMultipleEntitiesCache(ALL_ENTITIES_LIST_CACHE_KEY_PREFIX, theEntities);
			/* Insert individual entities into the ids cache. */
			for (final T theEntity : theEntities)
			{
				// Loaded entities also fill the single entities cache, so later findOne calls on
				// them are cache hits.
				final String theEntityCacheKey = createCacheKeyForSingleEntity(theEntity);
				mCacheDelegate.insertEntityIntoSingleEntitiesCache(theEntityCacheKey, theEntity);
			}
		}

		return theEntities;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param inSort {@inheritDoc}
	 * @return {@inheritDoc}
	 */	
	@Override
	public List<T> findAll(final Sort inSort)
	{
		// Example key for a sort by name ascending: "allEntitiesSorted" followed by the Sort's
		// toString text, such as "name: ASC".
		final String theCacheKey = ALL_ENTITIES_SORTEDLIST_CACHE_KEY_PREFIX + inSort.toString();
		List<T> theEntities = (List<T>) mCacheDelegate.findObjectInMultipleEntitiesCache(theCacheKey);
		if (theEntities == null)
		{
			theEntities = mRepositoryDelegate.findAll(inSort);
			/* Insert into cache. */
			mCacheDelegate.insertObjectIntoMultipleEntitiesCache(theCacheKey, theEntities);
			// The sorted result is also stored as the unsorted full list, since it holds the same
			// entities in some order.
			mCacheDelegate.insertObjectIntoMultipleEntitiesCache(ALL_ENTITIES_LIST_CACHE_KEY_PREFIX, theEntities);
			for (final T theEntity : theEntities)
			{
				final String theEntityCacheKey = createCacheKeyForSingleEntity(theEntity);
				mCacheDelegate.insertEntityIntoSingleEntitiesCache(theEntityCacheKey, theEntity);
			}
		}

		return theEntities;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param inIds {@inheritDoc}
	 * @return {@inheritDoc}
	 */	
	@Override
	public List<T> findAll(final Iterable<ID> inIds)
	{
		/* Found entities is the list that is returned to the client. */
		final List<T> theFoundEntities = new ArrayList<T>();
		
		/* As this method may return entities from both cache and database, have to go through all supplied ids. */
		for (final ID theEntityId : inIds)
		{
			// Each id is looked up on its own, so ids missing from the cache cost one database
			// query each. Ids with no entity are skipped, so the result can be shorter than the
			// input.
			final String theEntityCacheKey = createCacheKeyForSingleEntityId(theEntityId);
			T theEntity = mCacheDelegate.findEntityInSingleEntitiesCache(theEntityCacheKey);
			
			/* If entity was found in cache, add to result. */
			if (theEntity != null)
			{
				theFoundEntities.add(theEntity);
			}
			else
			{
				/* Entity not in cache, try to find it in database. */
				final T theDbEntity = mRepositoryDelegate.findOne(theEntityId);
				/* If entity found in database, add to result and cache. */
				if (theDbEntity != null)
				{
					theFoundEntities.add(theDbEntity);
					
					/* Insert found entity into cache. */
					mCacheDelegate.insertEntityIntoSingleEntitiesCache(theEntityCacheKey, theDbEntity);	
				}
			}
		}
		
		return theFoundEntities;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param inEntities {@inheritDoc}
	 * @param <S>{@inheritDoc}
	 * @return {@inheritDoc}
	 */	
	@Override
	public <S extends T> List<S> save(final Iterable<S> inEntities)
	{
		// Entities returned by the delegate are cached, as they carry the ids assigned on save.
		final List<S> theSavedEntities = mRepositoryDelegate.save(inEntities);
		
		/* Insert into caches. */
		for (S theSavedEntity : theSavedEntities)
		{
			final String theEntityCacheKey = createCacheKeyForSingleEntity(theSavedEntity);
			mCacheDelegate.insertEntityIntoSingleEntitiesCache(theEntityCacheKey, theSavedEntity);			
		}
		/* Invalidates all cached entity lists. */
		mCacheDelegate.evictAllEntitiesFromMultipleEntitiesCache();
		
		return theSavedEntities;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void flush()
	{
		/* Simply delegate to the caching target. */
		mRepositoryDelegate.flush();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param inEntity {@inheritDoc}
	 * @param <S>{@inheritDoc}
	 * @return {@inheritDoc}
	 */	
	@Override
	public <S extends T> S saveAndFlush(final S inEntity)
	{
		// The entity is flushed before it is cached, so the cache only receives state already
		// written to the database.
		final S theSavedEntity = mRepositoryDelegate.saveAndFlush(inEntity);
		
		/* Insert into caches. */
		final String theEntityCacheKey = createCacheKeyForSingleEntity(theSavedEntity);
		mCacheDelegate.insertEntityIntoSingleEntitiesCache(theEntityCacheKey, theSavedEntity);						
		/* Invalidates all cached entity lists. */
		mCacheDelegate.evictAllEntitiesFromMultipleEntitiesCache();		
		
		return theSavedEntity;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param inEntities {@inheritDoc}
	 */	
	@Override
	public void deleteInBatch(final Iterable<T> inEntities)
	{
		// Cached entities are evicted by the ids the passed entities carry; each must have a
		// non-null id.
		mRepositoryDelegate.deleteInBatch(inEntities);

		/* Invalidates all cached entity lists. */
		mCacheDelegate.evictAllEntitiesFromMultipleEntitiesCache();		
		/* Invalidate individual entities. */
		for (final T theEntity : inEntities)
		{
			final String theEntityCacheKey = createCacheKeyForSingleEntity(theEntity);
			mCacheDelegate.evictEntityFromSingleEntitiesCache(theEntityCacheKey);
		}
	}

	/**
	 * {@inheritDoc}
	 */	
	@Override
	public void deleteAllInBatch()
	{
		/* Simply delegate to the caching target. */
		mRepositoryDelegate.deleteAllInBatch();
		
		/* Invalidates all cached entity lists. */
		mCacheDelegate.evictAllEntitiesFromMultipleEntitiesCache();
		/* Invalidate all individual cached entities. */
		mCacheDelegate.evictAllEntitiesFromSingleEntitiesCache();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param inId {@inheritDoc}
	 * @return {@inheritDoc}
	 */
	@Override
	public T getOne(final ID inId)
	{
		/* Check if cached entity. */
		final String theEntityCacheKey = createCacheKeyForSingleEntityId(inId);
		// Unlike JpaRepository.getOne, this loads the entity via findOne and returns null when
		// absent rather than a lazy reference.
		T theEntity = mCacheDelegate.findEntityInSingleEntitiesCache(theEntityCacheKey);
		
		if (theEntity == null)
		{
			theEntity = mRepositoryDelegate.findOne(inId);
			/* Insert found entity into cache. */
			if (theEntity != null)
			{
				mCacheDelegate.insertEntityIntoSingleEntitiesCache(theEntityCacheKey, theEntity);				
			}
		}
		
		return theEntity;
	}

	/**
	 * Create a cache key for a single entity.
	 * The cache key is based on the entity's id.
	 * 
	 * @param inEntity Entity to create cache key from.
	 * @return Cache key for the single entity.
	 */	
	protected String createCacheKeyForSingleEntity(final T inEntity)
	{
		// Both key methods use the same prefix and the id's toString, so an entity and its id map
		// to the same key: id 42 gives "entity42".
		return SINGLE_ENTITIES_CACHE_KEY_PREFIX + inEntity.getId().toString();
	}
	
	/**
	 * Create a cache key from a single entity's id.
	 * 
	 * @param inId Entity id to create cache key from.
	 * @return Cache key for the single entity.
	 */
	protected String createCacheKeyForSingleEntityId(final ID inId)
	{
		return SINGLE_ENTITIES_CACHE_KEY_PREFIX + inId.toString();
	}

	public JpaRepository<T, ID> getRepositoryDelegate()
	{
		return mRepositoryDelegate;
	}

	/**
	 * Set the repository to which all method calls are delegated.
	 * 
	 * @param inRepositoryDelegate JPA repository delegate.
	 */
	@Required
	public void setRepositoryDelegate(final JpaRepository<T, ID> inRepositoryDelegate)
	{
		mRepositoryDelegate = inRepositoryDelegate;
	}

	public RepositoryCacheDelegate<T> getCacheDelegate()
	{
		return mCacheDelegate;
	}

	/**
	 * Set the cache delegate.
	 * 
	 * @param inCacheDelegate Cache to use.
	 */
	@Required
	public void setCacheDelegate(final RepositoryCacheDelegate<T> inCacheDelegate)
	{
		// Only the Ehcache delegate is accepted; any other implementation is rejected, and a null
		// argument fails with a NullPointerException when the message is built.
		if (!(inCacheDelegate instanceof EhcacheRepositoryCacheDelegate))
		{
			throw new RuntimeException("Attempted to set a cache delegate of the wrong type: "
				+ inCacheDelegate.getClass().getName());
		}
		
		/* Set the cache to use. */
		mCacheDelegate = inCacheDelegate;
	}
}
