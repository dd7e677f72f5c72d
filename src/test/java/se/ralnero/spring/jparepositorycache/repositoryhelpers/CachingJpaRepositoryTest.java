/*
 * Tests CachingJpaRepository by catching a cache hit: a row is removed or added through the plain
 * repository, and the caching repository is then read to see whether it still returns the old
 * answer. Each test gets a fresh context from openContext and closes it in closeContext. Most
 * tests call mContext.start() before touching a repository, because the cache manager and the
 * delegate's caches only exist once the context is started. The two cache-manager tests also check
 * stopping and restarting. The delegate tests check cache names and sizes, and whether another
 * delegate is accepted.
 */
package se.ralnero.spring.jparepositorycache.repositoryhelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

import se.ralnero.spring.jparepositorycache.cache.ehcache.EhCacheManager;
import se.ralnero.spring.jparepositorycache.example.Item;
import se.ralnero.spring.jparepositorycache.example.ItemRepository;
import se.ralnero.spring.jparepositorycache.repositoryhelpers.ehcache.EhcacheRepositoryCacheDelegate;

/**
 * Tests the jobs of the library through the example's Spring context, on a real Spring Data JPA
 * repository over in-memory H2. A cache hit shows as a read that ignores a change made to the
 * database through the plain repository.
 *
 */
public class CachingJpaRepositoryTest
{
    /** The example's context, refreshed but not started. */
    protected ClassPathXmlApplicationContext mContext;
    /** The plain Spring Data repository. */
    protected ItemRepository mPlainRepository;
    /** The caching repository under test. */
    protected CachingJpaRepository<Item, Long> mCachingRepository;
    /** The delegate holding the item caches. */
    protected EhcacheRepositoryCacheDelegate<Item, Long> mCacheDelegate;
    /** The cache manager bean. */
    protected EhCacheManager mCacheManager;

    /**
     * Beans are fetched by type, so the context must hold exactly one bean of each type. The
     * unchecked suppression covers the raw CachingJpaRepository class passed to getBean.
     */
    @Before
    @SuppressWarnings("unchecked")
    public void openContext()
    {
        mContext = new ClassPathXmlApplicationContext("example-context.xml");
        mPlainRepository = mContext.getBean(ItemRepository.class);
        mCachingRepository = mContext.getBean(CachingJpaRepository.class);
        mCacheDelegate = mContext.getBean(EhcacheRepositoryCacheDelegate.class);
        mCacheManager = mContext.getBean(EhCacheManager.class);
    }

    @After
    public void closeContext()
    {
        // Runs after every test, even after delegateGetsUniqueDefaultCachesOrThoseSetBeforeStart
        // has already closed one context and opened another.
        mContext.close();
    }

    /**
     * Saves items through the plain repository, bypassing the caches.
     */
    protected List<Item> saveInDatabase(final String... inNames)
    {
        // The returned list keeps the order of inNames, so get(0) is the first name given, with
        // the id the database assigned on save.
        final List<Item> theItems = new ArrayList<>();
        for (final String theName : inNames)
        {
            theItems.add(mPlainRepository.save(new Item(null, theName)));
        }
        return theItems;
    }

    /**
     * Asserts that the item's row is gone and that it is not in the single entity cache.
     */
    protected void assertDeleted(final Item inItem)
    {
        // Existence is asked of the plain repository, so the answer comes from the database.
        assertFalse(mPlainRepository.exists(inItem.getId()));
        // A cached entity would still be returned after its row is gone, so null here shows the
        // delete also evicted it from the single entity cache.
        assertNull(mCachingRepository.findOne(inItem.getId()));
    }

    @Test
    public void readOneIsCachedUnderEntityIdAndServedFromCache()
    {
        mContext.start();
        final Item theItem = saveInDatabase("apple").get(0);
        final Long theId = theItem.getId();

        assertEquals("apple", mCachingRepository.findOne(theId).getName());
        // The single entity cache key is "entity" followed by the id, so id 1 becomes "entity1".
        assertNotNull(mCacheDelegate.findEntityInSingleEntitiesCache("entity" + theId));
        // Once the row is deleted, only the cache can still supply "apple" to findOne and getOne.
        mPlainRepository.delete(theId);
        assertEquals("apple", mCachingRepository.findOne(theId).getName());
        assertEquals("apple", mCachingRepository.getOne(theId).getName());

        final Item theOther = saveInDatabase("pear").get(0);
        // This getOne is the first read of pear, so the later findOne after the delete shows that
        // getOne also fills the cache.
        assertEquals("pear", mCachingRepository.getOne(theOther.getId()).getName());
        mPlainRepository.delete(theOther.getId());
        assertEquals("pear", mCachingRepository.findOne(theOther.getId()).getName());
    }

    @Test
    public void idWithNoRowGivesNullAndIsNotCached()
    {
        mContext.start();
        // Looks up the delegate's single entity cache directly in Ehcache, so the key check below
        // bypasses the repository.
        final Cache theCache = mCacheManager.getEhCacheManager().getCache(mCacheDelegate.getSingleEntitiesCacheName());

        // 4711 has no row in the freshly created table; the null results must not be stored, which
        // the key check confirms.
        assertNull(mCachingRepository.findOne(4711L));
        assertNull(mCachingRepository.getOne(4711L));
        assertFalse(theCache.isKeyInCache("entity4711"));
    }

    @Test
    public void readManyIsCachedPerQueryAndFillsSingleEntityCache()
    {
        mContext.start();
        final List<Item> theItems = saveInDatabase("apple", "pear");
        // Sorts on the entity field name mName, descending.
        final Sort theSort = new Sort(Sort.Direction.DESC, "mName");

        final List<Item> theAll = mCachingRepository.findAll();
        final Page<Item> thePage = mCachingRepository.findAll(new PageRequest(0, 10));
        assertEquals(2, theAll.size());
        assertEquals(2, thePage.getTotalElements());

        final Item thePlum = saveInDatabase("plum").get(0);
        mPlainRepository.delete(theItems.get(0).getId());
        assertSame(theAll, mCachingRepository.findAll());
        // Plum was added and apple deleted after the first reads, yet the same list and page
        // instances come back. The page hit works because an equal new PageRequest(0, 10) finds
        // the cached result.
        assertSame(thePage, mCachingRepository.findAll(new PageRequest(0, 10)));
        // The earlier findAll also put each listed entity into the single entity cache, so apple
        // survives its deleted row.
        assertEquals("apple", mCachingRepository.findOne(theItems.get(0).getId()).getName());

        /* The sorted list is read from the database and replaces the unsorted full list. */
        final List<Item> theSorted = mCachingRepository.findAll(theSort);
        // The database now holds pear and plum, and descending order gives plum then pear. Apple
        // is absent, so this result was read from the database, not from the earlier cached list.
        assertEquals(Arrays.asList("plum", "pear"), Arrays.asList(theSorted.get(0).getName(), theSorted.get(1).getName()));
        mPlainRepository.delete(thePlum.getId());
        assertSame(theSorted, mCachingRepository.findAll(theSort));
        assertSame(theSorted, mCachingRepository.findAll());
        // The sorted read cached plum as a single entity before its row was deleted.
        assertEquals("plum", mCachingRepository.findOne(thePlum.getId()).getName());
    }

    @Test
    public void findAllByIdsMixesCachedAndDatabaseEntitiesAndSkipsMissingIds()
    {
        mContext.start();
        final List<Item> theItems = saveInDatabase("apple", "pear");
        final Long theCachedId = theItems.get(0).getId();
        final Long theDatabaseId = theItems.get(1).getId();
        // Apple is put into the single entity cache and its row removed, so only the cache can
        // supply it, while pear exists only in the database.
        mCachingRepository.findOne(theCachedId);
        mPlainRepository.delete(theCachedId);

        // 4711 matches neither the cache nor a row and is skipped. That leaves 2 results in the
        // order of the requested ids: apple, then pear.
        final List<Item> theFound = mCachingRepository.findAll(Arrays.asList(theCachedId, 4711L, theDatabaseId));
        assertEquals(2, theFound.size());
        assertEquals("apple", theFound.get(0).getName());
        assertEquals("pear", theFound.get(1).getName());

        mPlainRepository.delete(theDatabaseId);
        // Pear was cached by the previous call, so after its row is deleted the same two items
        // still come back.
        assertEquals(theFound, mCachingRepository.findAll(Arrays.asList(theCachedId, theDatabaseId)));
    }

    @Test
    public void writesCacheSavedEntitiesAndDropQueryResults()
    {
        mContext.start();
        // The empty result is read before any save; each save must drop the cached lists, or the
        // counts would stay at 0 instead of rising to 1, 2 and 3.
        assertTrue(mCachingRepository.findAll().isEmpty());
        final Item theSaved = mCachingRepository.save(new Item(null, "apple"));
        assertEquals(1, mCachingRepository.findAll().size());
        final List<Item> theSavedList = mCachingRepository.save(Arrays.asList(new Item(null, "pear")));
        assertEquals(2, mCachingRepository.findAll().size());
        final Item theFlushed = mCachingRepository.saveAndFlush(new Item(null, "plum"));
        assertEquals(3, mCachingRepository.findAll().size());

        // The rows are removed behind the cache, so the finds below can only succeed if every save
        // form also cached the saved entity.
        mPlainRepository.deleteAll();
        for (final Item theItem : Arrays.asList(theSaved, theSavedList.get(0), theFlushed))
        {
            assertNotNull(theItem.getId());
            assertEquals(theItem.getName(), mCachingRepository.findOne(theItem.getId()).getName());
        }
    }

    @Test
    public void deletesRemoveRowsEvictEntitiesAndDropQueryResults()
    {
        mContext.start();
        final List<Item> theItems = mCachingRepository.save(Arrays.asList(
            new Item(null, "a"), new Item(null, "b"), new Item(null, "c"), new Item(null, "d"), new Item(null, "e")));

        // Caches the full list first, so each delete form below must drop it; the counts go 5, 4,
        // 3, 2, 1.
        mCachingRepository.findAll();
        mCachingRepository.delete(theItems.get(0).getId());
        assertEquals(4, mCachingRepository.findAll().size());
        mCachingRepository.delete(theItems.get(1));
        assertEquals(3, mCachingRepository.findAll().size());
        mCachingRepository.delete(Arrays.asList(theItems.get(2)));
        assertEquals(2, mCachingRepository.findAll().size());
        mCachingRepository.deleteInBatch(Arrays.asList(theItems.get(3)));
        assertEquals(1, mCachingRepository.findAll().size());
        // Only the first four items were deleted (by id, by entity, as a list and in batch); "e"
        // remains.
        for (int i = 0; i < 4; i++)
        {
            assertDeleted(theItems.get(i));
        }
    }

    @Test
    public void deleteAllFormsEmptyBothCaches()
    {
        mContext.start();
        List<Item> theItems = mCachingRepository.save(Arrays.asList(new Item(null, "a"), new Item(null, "b")));
        mCachingRepository.findAll();
        mCachingRepository.deleteAll();
        assertTrue(mCachingRepository.findAll().isEmpty());
        assertDeleted(theItems.get(0));

        theItems = mCachingRepository.save(Arrays.asList(new Item(null, "c"), new Item(null, "d")));
        // "e" is saved behind the cache and only then read into it, so deleteAllInBatch must also
        // evict entities that were never saved through the caching repository.
        final Item theDatabaseOnly = saveInDatabase("e").get(0);
        mCachingRepository.findOne(theDatabaseOnly.getId());
        mCachingRepository.findAll();
        mCachingRepository.deleteAllInBatch();
        assertTrue(mCachingRepository.findAll().isEmpty());
        assertDeleted(theItems.get(1));
        assertDeleted(theDatabaseOnly);
    }

    @Test
    public void existsAndCountAreAnsweredByTheDatabase()
    {
        mContext.start();
        final Item theItem = mCachingRepository.saveAndFlush(new Item(null, "apple"));
        // The full list is cached here, yet exists and count below still see the later delete made
        // through the plain repository.
        mCachingRepository.findAll();
        assertTrue(mCachingRepository.exists(theItem.getId()));
        assertEquals(1, mCachingRepository.count());

        mPlainRepository.delete(theItem.getId());
        mCachingRepository.flush();
        assertFalse(mCachingRepository.exists(theItem.getId()));
        assertEquals(0, mCachingRepository.count());
    }

    @Test
    public void cacheManagerStartsStopsAndStartsAgainWithEhcacheDefault()
    {
        // openContext only refreshes the context, so the manager is not running until start.
        assertFalse(mCacheManager.isRunning());
        mContext.start();
        assertTrue(mCacheManager.isRunning());
        assertCachesRegisteredAndRepositoryCaches();

        mContext.stop();
        assertFalse(mCacheManager.isRunning());
        // Stopping releases the Ehcache manager, so the following start must build a new one and
        // register the delegate's caches again.
        assertNull(mCacheManager.getEhCacheManager());
        mContext.start();
        assertCachesRegisteredAndRepositoryCaches();
    }

    @Test
    public void cacheManagerStartsStopsAndStartsAgainWithSuppliedConfiguration()
    {
        // Set before start, so the manager is built from this configuration: its name and an extra
        // cache "ownCache" holding at most 5 entries.
        mCacheManager.setEhcacheCacheManagerConfiguration(
            new Configuration().name("itemCaches").cache(new CacheConfiguration("ownCache", 5)));
        mContext.start();
        assertEquals("itemCaches", mCacheManager.getEhCacheManager().getName());
        assertCachesRegisteredAndRepositoryCaches();

        mContext.stop();
        mContext.start();
        assertEquals("itemCaches", mCacheManager.getEhCacheManager().getName());
        // The supplied configuration is kept across the stop and start, including the cache it
        // declares.
        assertNotNull(mCacheManager.getEhCacheManager().getCache("ownCache"));
        assertCachesRegisteredAndRepositoryCaches();
    }

    /**
     * Asserts that the delegate's two caches are registered and that a read is served from the cache.
     */
    protected void assertCachesRegisteredAndRepositoryCaches()
    {
        final net.sf.ehcache.CacheManager theEhCacheManager = mCacheManager.getEhCacheManager();
        assertNotNull(theEhCacheManager.getCache(mCacheDelegate.getSingleEntitiesCacheName()));
        assertNotNull(theEhCacheManager.getCache(mCacheDelegate.getMultipleEntitiesListCacheName()));

        // The saved entity is cached by the save, its row is removed, and findOne still returns
        // it, so the restarted caches are in use.
        final Item theItem = mCachingRepository.save(new Item(null, "apple"));
        mPlainRepository.delete(theItem.getId());
        assertEquals("apple", mCachingRepository.findOne(theItem.getId()).getName());
    }

    @Test
    public void delegateGetsUniqueDefaultCachesOrThoseSetBeforeStart()
    {
        mContext.start();
        final String theSingleName = mCacheDelegate.getSingleEntitiesCacheName();
        // Without set names, each name is a 36-character prefix of lowercase hex digits and
        // hyphens, followed by a fixed suffix per cache.
        assertTrue(theSingleName.matches("[0-9a-f-]{36}_singleEntityCache"));
        assertTrue(mCacheDelegate.getMultipleEntitiesListCacheName().matches("[0-9a-f-]{36}_multipleEntitiesCache"));
        final CacheConfiguration theSingleConfiguration =
            mCacheManager.getEhCacheManager().getCache(theSingleName).getCacheConfiguration();
        // Defaults checked here: the single entity cache is eternal with LRU eviction and 10000
        // heap entries, and the list cache holds 100.
        assertTrue(theSingleConfiguration.isEternal());
        assertEquals(MemoryStoreEvictionPolicy.LRU, theSingleConfiguration.getMemoryStoreEvictionPolicy());
        assertEquals(10000, theSingleConfiguration.getMaxEntriesLocalHeap());
        assertEquals(100, mCacheManager.getEhCacheManager().getCache(
            mCacheDelegate.getMultipleEntitiesListCacheName()).getCacheConfiguration().getMaxEntriesLocalHeap());
        mContext.close();

        // A freshly refreshed but unstarted context is needed, because the delegate's names and
        // configurations take effect only when set before start.
        openContext();
        mCacheDelegate.setSingleEntitiesCacheName("items");
        mCacheDelegate.setMultipleEntitiesListCacheName("itemLists");
        mCacheDelegate.setSingleEntityCacheConfiguration(new CacheConfiguration().maxEntriesLocalHeap(7));
        mCacheDelegate.setMultipleEntitiesCacheConfiguration(new CacheConfiguration().maxEntriesLocalHeap(3));
        mContext.start();
        // The configured sizes of 7 and 3 show up in the caches registered under the set names
        // "items" and "itemLists".
        assertEquals(7, mCacheManager.getEhCacheManager().getCache("items").getCacheConfiguration().getMaxEntriesLocalHeap());
        assertEquals(3, mCacheManager.getEhCacheManager().getCache("itemLists").getCacheConfiguration().getMaxEntriesLocalHeap());
        assertCachesRegisteredAndRepositoryCaches();
    }

    @Test
    public void setCacheDelegateRejectsOtherDelegatesByClassName()
    {
        // A JDK dynamic proxy implementing RepositoryCacheDelegate, whose every method returns
        // null; it is a delegate of a different class.
        final RepositoryCacheDelegate<?> theOther = (RepositoryCacheDelegate<?>) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { RepositoryCacheDelegate.class }, (inProxy, inMethod, inArgs) -> null);
        try
        {
            mCachingRepository.setCacheDelegate((RepositoryCacheDelegate<Item>) theOther);
            fail("another delegate was accepted");
        }
        catch (final RuntimeException theException)
        {
            // The rejection is a RuntimeException whose message ends with the rejected delegate's
            // class name, and the delegate from the context stays in place.
            assertTrue(theException.getMessage().endsWith(theOther.getClass().getName()));
        }
        assertSame(mCacheDelegate, mCachingRepository.getCacheDelegate());
    }
}
