package se.ralnero.spring.jparepositorycache.example;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import se.ralnero.spring.jparepositorycache.entityhelpers.EntityWithId;

/**
 * Small entity used by the example and the tests.
 *
 */
@Entity
public class Item
    implements EntityWithId<Long>
{
    /**
     * Id given by the database on save.
     */
    @Id
    @GeneratedValue
    protected Long mId;
    /**
     * Name of the item.
     */
    protected String mName;

    /**
     * Constructor used by JPA.
     */
    protected Item()
    {
    }

    /**
     * Constructor.
     *
     * @param inId Id of the item, or null for a new one.
     * @param inName Name of the item.
     */
    public Item(final Long inId, final String inName)
    {
        // A null id marks a new item; the database assigns the id on save.
        mId = inId;
        mName = inName;
    }

    @Override
    public Long getId()
    {
        return mId;
    }

    @Override
    public void setId(final Long inId)
    {
        mId = inId;
    }

    /**
     * Returns the name of the item.
     *
     * @return Name of the item.
     */
    public String getName()
    {
        return mName;
    }

    @Override
    public String toString()
    {
        // No separator between the prefix and the id, so id 3 named fig prints as Item3(fig), and
        // an unsaved item prints as Itemnull(fig).
        return "Item" + mId + "(" + mName + ")";
    }
}
