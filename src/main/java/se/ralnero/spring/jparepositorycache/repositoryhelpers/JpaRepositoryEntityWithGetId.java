package se.ralnero.spring.jparepositorycache.repositoryhelpers;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

import se.ralnero.spring.jparepositorycache.entityhelpers.EntityWithId;

/**
 * Extension of the {@link JpaRepository} interface requiring that entities
 * handled by this interface implement the {@code getId} and {@code setId} method.
 * 
 * Annotating this interface with {@link NoRepositoryBean} to exclude it from bean registration done by Spring JPA.
 */
@NoRepositoryBean
public interface JpaRepositoryEntityWithGetId<T extends EntityWithId<?>, ID extends Serializable>
    extends JpaRepository<T, ID>
{

}
