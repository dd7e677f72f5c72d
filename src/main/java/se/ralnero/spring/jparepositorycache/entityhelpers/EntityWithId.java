package se.ralnero.spring.jparepositorycache.entityhelpers;

import java.io.Serializable;

/**
 * Interface for entities having an id when stored.
 *
 */
public interface EntityWithId<ID extends Serializable>
{
    /**
     * Returns the entity's id if it has one.
     * An entity's id is null as long as it
     * has not been saved to persistent storage.
     *
     * @return Entity's id or null.
     */
    ID getId();

    /**
     * Set the entity's id.
     *
     * @param inId The id to set.
     */
    void setId(ID inId);
}
