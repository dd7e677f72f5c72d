package se.ralnero.spring.jparepositorycache.example;

import java.util.Arrays;

import org.springframework.context.support.ClassPathXmlApplicationContext;

import se.ralnero.spring.jparepositorycache.repositoryhelpers.CachingJpaRepository;

/**
 * Example: a Spring application that reads and writes through {@link CachingJpaRepository}.
 *
 */
public class ExampleMain
{
    /**
     * Runs the example.
     *
     * @param inArgs Not used.
     */
    @SuppressWarnings("unchecked")
    public static void main(final String[] inArgs)
    {
        // The context is refreshed here but not started, so the delegate's caches exist only after
        // the start call below.
        final ClassPathXmlApplicationContext theContext =
            new ClassPathXmlApplicationContext("example-context.xml");
        /* Starts the EhCacheManager, which registers the delegate's caches. */
        theContext.start();

        final ItemRepository thePlainRepository = theContext.getBean(ItemRepository.class);
        final CachingJpaRepository<Item, Long> theCachingRepository =
            theContext.getBean(CachingJpaRepository.class);

        System.out.println("saved: " + theCachingRepository.save(
            Arrays.asList(new Item(null, "apple"), new Item(null, "pear"), new Item(null, "plum"))));
        // The save above dropped the cached lists, so this findAll reads the database and caches
        // the full list and each entity.
        final Long theId = theCachingRepository.findAll().get(0).getId();
        System.out.println("findOne(" + theId + "): " + theCachingRepository.findOne(theId));

        /* Change the database behind the cache: the caching repository still answers from its cache. */
        thePlainRepository.delete(theId);
        // Added beside the cache, so the cached findAll below does not list fig until a write
        // through the caching repository drops the lists.
        thePlainRepository.save(new Item(null, "fig"));
        System.out.println("row " + theId + " deleted and fig added through the plain repository");
        System.out.println("findOne(" + theId + ") from cache: " + theCachingRepository.findOne(theId));
        System.out.println("findAll() from cache: " + theCachingRepository.findAll());
        // Count always goes to the database, so it reflects the delete and the fig added through
        // the plain repository.
        System.out.println("count() from database: " + theCachingRepository.count());

        /* A write through the caching repository drops the cached lists. */
        System.out.println("saveAndFlush: " + theCachingRepository.saveAndFlush(new Item(null, "kiwi")));
        System.out.println("findAll() after the write: " + theCachingRepository.findAll());

        /* A delete through the caching repository drops the entity and the cached lists. */
        final Item theFirst = theCachingRepository.findAll().get(0);
        theCachingRepository.delete(theFirst);
        // Null here, because the delete evicted the entity from the cache as well as removing its
        // row.
        System.out.println("deleted " + theFirst + ", findOne: " + theCachingRepository.findOne(theFirst.getId()));
        System.out.println("findAll() after the delete: " + theCachingRepository.findAll());

        // Stopping shuts down the cache manager, which then returns no Ehcache manager.
        theContext.stop();
        theContext.close();
    }
}
