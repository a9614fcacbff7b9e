/*
 * Records per-forest figures: a user count, a time total in milliseconds, a container count and
 * whether group membership preloading was on, and is Serializable so an instance can be stored or
 * passed as a whole. The three-argument constructor resets every field and then assigns forest
 * name, users and time, leaving containers at zero until setTotalContainers is called. The
 * four-argument constructor adds the preloading flag.
 */
package branobex.connector.activedirectory;

import java.io.Serializable;

/**
 * Contains stats of a given forest. One instance of this class per forest
 */
public class ForestStats implements Serializable
{

    long    totalUsers;

    long    totalTimeInMilli;

    int     totalContainers;

    boolean preloadingEnabled;

    String  forestName;

    public ForestStats(String forestName, long totalUsers, long totalTimeInMilli)
    {
        // These defaults are overwritten just below except for containers and the preloading flag.
        this.totalUsers = 0;
        this.totalTimeInMilli = 0;
        this.totalContainers = 0;
        this.preloadingEnabled = false;
        this.forestName = null;

        this.totalUsers = totalUsers;
        this.totalTimeInMilli = totalTimeInMilli;
        this.forestName = forestName;
    }

    public ForestStats(String forestName, long totalUsers, long totalTimeInMilli, boolean isMultiForest)
    {
        this(forestName, totalUsers, totalTimeInMilli);
        // The flag passed as isMultiForest is what becomes preloadingEnabled.
        setPreloadingEnabled(isMultiForest);
    }

    public long getTotalUsers()
    {
        return totalUsers;
    }

    public void setTotalUsers(long totalUsers)
    {
        this.totalUsers = totalUsers;
    }

    public long getTotalTimeInMilli()
    {
        return totalTimeInMilli;
    }

    public void setTotalTimeInMilli(long totalTimeInMilli)
    {
        this.totalTimeInMilli = totalTimeInMilli;
    }

    public int getTotalContainers()
    {
        return totalContainers;
    }

    public void setTotalContainers(int totalContainser)
    {
        this.totalContainers = totalContainser;
    }

    public boolean isPreloadingEnabled()
    {
        return preloadingEnabled;
    }

    public void setPreloadingEnabled(boolean preloadingEnabled)
    {
        this.preloadingEnabled = preloadingEnabled;
    }

}
