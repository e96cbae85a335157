// Stand-in for the host platform: reports whether a search index still holds back work (veto active while the index
// starts); the index itself is looked up lazily through a supplier.
package com.inet.search.veto;

import java.util.function.Supplier;

import com.inet.plugin.veto.VetoType;

/**
 * Veto of a search index.
 */
public abstract class UserSearchIndexVetoPower
{
    private final SearchIndexVeto veto;

    private final Supplier<?> index;

    /**
     * @param veto the state of the index
     * @param index supplies the index when it is needed
     */
    public UserSearchIndexVetoPower( SearchIndexVeto veto, Supplier<?> index )
    {
        this.veto = veto;
        this.index = index;
    }

    /**
     * @return the type of this veto
     */
    public abstract VetoType getType();

    /**
     * @return whether the index is still starting
     */
    public boolean isVetoActive()
    {
        return veto.getStatus() == SearchIndexVeto.Status.Starting;
    }

    /**
     * @return the index object of the supplier
     */
    public Object getIndex()
    {
        return index.get();
    }
}
