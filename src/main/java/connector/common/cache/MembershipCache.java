/*
 * Keeps, for each user identity, a list of group identities as the value stored under that
 * identity in the inherited distributed cache. The factory methods create or attach to the named
 * cache. The membership methods read the stored list with get, build or change a list, and write
 * it back with put, so each change replaces the whole value for that identity. The String and
 * Object overloads do the same work; the String ones are chosen when both arguments are statically
 * String.
 */
package connector.common.cache;

import connector.common.Util;

import java.util.ArrayList;
import java.util.List;

public class MembershipCache extends DistributedCache
{
    /**
     * Passes -1 as maxElementsInMemory to the fuller factory.
     */
    public static MembershipCache newInstance(int socketTimeoutMillis, String cacheName, Object cacheHosts, int rmiPort, int remoteObjectPort) throws Exception
    {
        return newInstance(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, -1);
    }

    public static MembershipCache newInstance(int socketTimeoutMillis, String cacheName, Object cacheHosts, int rmiPort, int remoteObjectPort, int maxElementsInMemory) throws Exception
    {
        return new MembershipCache(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, maxElementsInMemory, true);
    }
    
    /**
     * Builds with isInitialCreation false and calls replicate only when isReplicated reports
     * false, so attaching again to an already replicated cache skips that step.
     */
    public static MembershipCache existingInstance(int socketTimeoutMillis, String cacheName, Object cacheHosts, int rmiPort, int remoteObjectPort) throws Exception
    {
        MembershipCache instance = new MembershipCache(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, -1, false);
        if(!instance.isReplicated())
        {
            instance.replicate();
        }
        return instance;
    }
    
    public static void destroyInstance(String cacheName) throws Exception
    {
        // Nothing is built or destroyed when no cache manager is found for the name.
        if(getCacheManager(cacheName) != null)
        {
            MembershipCache instance = new MembershipCache(cacheName);
            instance.destroy();
        }
    }
    
    protected MembershipCache(String cacheName) throws Exception
    {
        super(cacheName);
    }
    
    public MembershipCache(int socketTimeoutMillis, String cacheName, Object cacheHosts, int rmiPort, int remoteObjectPort) throws Exception
    {
        super(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort);
    }
    
    public MembershipCache(int socketTimeoutMillis, String cacheName, Object cacheHosts, int rmiPort, int remoteObjectPort, int maxElementsInMemory, boolean isInitialCreation) throws Exception
    {
        super(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, maxElementsInMemory, isInitialCreation);
    }
    
    // This type of method should go here - as it is membership-specific
    public void addMembershipForUser(String identity, String groupIdentity)
    {
        List<String> groups = new ArrayList<String>();
        groups.add(groupIdentity);
        addMembershipsForUser(identity, groups);
    }

    public void addMembershipForUser(Object identity, Object groupIdentity)
    {
        List<Object> groups = new ArrayList<Object>();
        groups.add(groupIdentity);
        addMembershipsForUser(identity, groups);
    }
    
    /**
     * Copies the stored list into a fresh one before appending, then puts the copy back.
     * Duplicates are not checked: with ["g1","g2"] stored, adding ["g1"] stores ["g1","g2","g1"].
     */
    public void addMembershipsForUser(String identity, List<String> groups)
    {
        List<String> existingGroups = new ArrayList<String>();
        if(super.get(identity) != null)
        {
            existingGroups.addAll((List<String>)super.get(identity));
        }
        existingGroups.addAll(groups);
        super.put(identity, existingGroups);
    }

    public void addMembershipsForUser(Object identity, List<Object> groups)
    {
        List<Object> existingGroups = new ArrayList<Object>();
        if(super.get(identity) != null)
        {
            existingGroups.addAll((List<Object>)super.get(identity));
        }
        existingGroups.addAll(groups);
        super.put(identity, existingGroups);
    }
    
    /**
     * Returns a new empty list when nothing is stored, so callers can iterate without a null
     * check; changes to that empty list are not written to the cache.
     */
    public List<String> getMembershipsForUser(String identity)
    {
        return super.get(identity) != null ? (List<String>)super.get(identity) : new ArrayList<String>();
    }

    public List<Object> getMembershipsForUser(Object identity)
    {
        return super.get(identity) != null ? (List<Object>)super.get(identity) : new ArrayList<Object>();
    }
    
    /**
     * List.remove drops only the first equal entry, so removing "g1" from ["g1","g2","g1"] leaves
     * ["g2","g1"]. When no list is stored, null is passed to put for that identity.
     */
    public void removeMembershipForUser(String identity, String groupToRemove)
    {
        List<String> existingGroups = (List<String>)super.get(identity);
        if(!Util.isEmpty(existingGroups))
        {
            existingGroups.remove(groupToRemove);
        }
        super.put(identity, existingGroups);
    }
    
    public void removeMembershipForUser(Object identity, Object groupToRemove)
    {
        List<Object> existingGroups = (List<Object>)super.get(identity);
        if(!Util.isEmpty(existingGroups))
        {
            existingGroups.remove(groupToRemove);
        }
        super.put(identity, existingGroups);
    }
    
    /**
     * Removes the identity's entry entirely rather than storing an empty list.
     */
    public void removeMembershipsForUser(String identity)
    {
        super.remove(identity);
    }

    public void removeMembershipsForUser(Object identity)
    {
        super.remove(identity);
    }
}
