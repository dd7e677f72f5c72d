package se.ralnero.spring.jparepositorycache.cache;

/**
 * Implements a wrapper around a native cache.
 * It is used by repository cache delegates, where required.
 *
 */
public class CacheWrapper
{
    /**
     * The native cache wrapped by this wrapper.
     */
    protected Object mWrappedCache;

    /**
     * Constructor.
     *
     * @param inWrappedCache Wrapped cache.
     */
    public CacheWrapper(final Object inWrappedCache)
    {
        // The wrapped cache is held as a plain Object; EhCacheManager casts it to an Ehcache Cache
        // when starting, so the type must match the cache manager in use.
        mWrappedCache = inWrappedCache;
    }

    /**
     * Returns the wrapped cache.
     *
     * @return Wrapped cache.
     */
    public Object getWrappedCache()
    {
        return mWrappedCache;
    }

    /**
     * @param inWrappedCache The wrapped cache object to set.
     */
    public void setWrappedCache(final Object inWrappedCache)
    {
        mWrappedCache = inWrappedCache;
    }
}
