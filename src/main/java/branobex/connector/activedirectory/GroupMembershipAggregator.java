package branobex.connector.activedirectory;

import java.util.concurrent.Callable;

/**
 * Initializes a membership iterator and preloads its group membership,
 * so that the work can run as a separate task.
 */
public class GroupMembershipAggregator implements Callable<MembershipIterator>
{

    private MembershipIterator _membershipIterator;

    public GroupMembershipAggregator(MembershipIterator membershipIterator)
    {
        _membershipIterator = membershipIterator;
    }

    @Override
    public MembershipIterator call() throws Exception
    {
        // Init must run before preloading. The same iterator is returned, so the caller gets it
        // back once the task finishes.
        _membershipIterator.init();
        _membershipIterator.preloadMembership(false);
        return _membershipIterator;
    }

}
