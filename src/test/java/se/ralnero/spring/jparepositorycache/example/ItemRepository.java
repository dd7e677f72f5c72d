package se.ralnero.spring.jparepositorycache.example;

import se.ralnero.spring.jparepositorycache.repositoryhelpers.JpaRepositoryEntityWithGetId;

/**
 * Spring Data JPA repository of {@link Item}, implemented by Spring Data.
 *
 */
public interface ItemRepository
    extends JpaRepositoryEntityWithGetId<Item, Long>
{
}
