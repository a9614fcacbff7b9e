package branobex.connector;

import connector.common.JsonUtil;
import connector.common.logging.ConnectorLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import branobex.connector.sharepointonline.SPOConnectionManager;
import branobex.connector.sharepointonline.sharepointauthentication.ApplicationConfigurationDetails;
import branobex.object.ResourceObject;
import branobex.tools.Util;

/**
 * Connector for Sharepoint Online.
 */
public class O365SharepointOnlineConnector
        extends AbstractIQserviceConnector
{
    private String _accessToken;

    /**
     * Set by AllSiteCollector once a search page reports zero rows; it is shared by every
     * collector of this connector.
     */
    private boolean _stopIteration = false;

    private int _queryTimeout;

    private ApplicationConfigurationDetails configDetails;

    /** Logger. */
    private static ConnectorLogger _log;

    /**
     * All sites collector fetches the site collections of the sharepoint
     * domain through the search API, one page per call.
     */
    public class AllSiteCollector implements Callable<Set<String>>
    {

        int count;

        int rowlimit;

        Set<String> allSiteCollections;

        ApplicationConfigurationDetails configDetails;

        public AllSiteCollector(int count, int rowLimit,
                ApplicationConfigurationDetails configDetails)
        {
            // The count parameter overwrites this straight after; the debug line reads the
            // constructor arguments, not the fields.
            this.count = 0;
            allSiteCollections = new HashSet<String>();
            _log.debug(() -> "All Site Collector" + " : " + " count " + count
                    + " row limit : " + rowLimit);
            this.count = count;
            this.rowlimit = rowLimit;
            this.configDetails = configDetails;

        }

        /**
         * This method will invoke Sharepoint Online Rest API and will fetch All
         * Sites
         * 
         * @return set of site urls
         */
        @Override
        public Set<String> call() throws Exception
        {
            HttpURLConnection urlConnection = null;

            int responseCode = 400;

            try
            {
                // The startrow value is count, so each call asks for one page starting at that
                // offset. Spaces in the filter are encoded as %20; other characters are passed as
                // they are.
                URL siteURL = new URL(
                        "https://<domain>/_api/search/query?querytext='<filter>'&startrow="
                                .replace("<domain>",
                                        configDetails.getSharepointDomain()).replace(
                                        "<filter>", configDetails
                                                .getSiteCollectionFilter()
                                                .replace(" ",
                                                        "%20"))
                                + count + "&rowlimit="
                                + rowlimit + "&timeout="
                                + _queryTimeout + "&trimduplicates=false");
                urlConnection = (HttpURLConnection) siteURL.openConnection();
                responseCode = SPOConnectionManager.processGETRequest(siteURL,
                        urlConnection, _accessToken);
                // A response other than 200 is not parsed and raises no error; the call returns
                // the sites gathered so far, which may be an empty set.
                if (responseCode == 200)
                {
                    String response = null;

                    try (BufferedReader buffer = new BufferedReader(
                            new InputStreamReader(
                                    urlConnection.getInputStream())))
                    {
                        response = buffer.lines()
                                .collect(Collectors.joining("\n"));

                        urlConnection.getInputStream()
                                .close();
                    }

                    if (Util.isNotNullOrEmpty(response))
                    {
                        Map siteCollectionJson = (Map) JsonUtil.parseJson(response);
                        Map primaryQueryResult = (Map) siteCollectionJson
                                .get("PrimaryQueryResult");
                        Map relevantResult = (Map) primaryQueryResult
                                .get("RelevantResults");
                        // Results sit under PrimaryQueryResult.RelevantResults.Table.Rows. A
                        // missing level fails the cast or lookup, and that exception is logged and
                        // rethrown below.
                        int rowCount = (Integer) relevantResult.get("RowCount");
                        Map table = (Map) relevantResult.get("Table");
                        List rowList = (List) table.get("Rows");
                        for (Iterator iterator = rowList.iterator(); iterator
                                .hasNext();)
                        {
                            Map next = (Map) iterator.next();
                            List cells = (List) next.get("Cells");
                            for (Iterator iterator2 = cells.iterator(); iterator2
                                    .hasNext();)
                            {
                                Map next2 = (Map) iterator2.next();
                                // Only cells keyed "Path" carry the site URL. The HashSet drops
                                // URLs repeated within a page or across calls on the same
                                // collector.
                                if (next2 != null && next2.containsKey("Key")
                                        && "Path".equals(next2.get("Key")))
                                {
                                    this.allSiteCollections
                                            .add((String) next2.get("Value"));
                                }
                            }
                        }
                        // This moves the offset forward for the next call on this instance, for
                        // example count 0 and rowlimit 500 give startrow 500 next time.
                        count += rowlimit;
                        // A page with zero rows means the search has nothing past this offset.
                        if (rowCount == 0)
                        {
                            _stopIteration = true;
                        }
                    }
                    else
                    {
                        // An empty response yields no sites for this call
                        return new HashSet<String>();
                    }
                }

                if (urlConnection != null)
                {
                    urlConnection.disconnect();
                }
            }
            catch (Exception e)
            {
                // The original exception is rethrown after logging; disconnect still happens in
                // finally.
                _log.error(
                        () -> "Exception While fetching All Sites :  "
                                + e.getMessage());
                throw e;

            }
            finally
            {
                if (urlConnection != null)
                {
                    urlConnection.disconnect();
                }
            }
            // The set builds up across calls on the same collector, so later calls also return the
            // sites found earlier.
            return this.allSiteCollections;
        }
    }

    /**
     * This class is responsible to fetch Groups from a provided site collection.
     *
     */
    public class GroupIterator
    {

        Set<String> sites;

        int pageSize;

        int end;

        List<Object> allGroups;

        O365SharepointOnlineConnector.SiteCollectionsIterator siteCollectionItr;

        String siteUrl;

        public GroupIterator(Set<String> sites, int pageSize,
                O365SharepointOnlineConnector.SiteCollectionsIterator siteCollectionItr,
                String siteUrl) throws ConnectorException
        {
            this.sites = new HashSet<String>();
            end = 0;
            allGroups = new ArrayList<Object>();
            // This is the caller's own set, so getNextBatch removing a site changes it for every
            // holder of that set.
            this.sites = sites;
            this.pageSize = pageSize;
            this.siteCollectionItr = siteCollectionItr;
            this.siteUrl = siteUrl;
        }

        /**
         * If the group is processed then it will remove from the list.
         */
        public void cleanUp(Object group) throws ConnectorException
        {
            // Only the first matching element is removed; a group not in the list leaves it
            // unchanged.
            if (!Util.isEmpty(allGroups) && allGroups.contains(group))
            {
                allGroups.remove(group);
            }
        }

        /*
         * We are removing the GroupIterator from the site collection iterator
         * when it has no group left.
         */
        public ResourceObject getResourceObject() throws ConnectorException
        {

            Object group = null;

            if (!Util.isEmpty(allGroups))
            {
                group = allGroups.get(0);
            }
            else if (hasNext())
            {
                group = allGroups.get(0);
            }
            else
            {
                // With nothing buffered this iterator removes itself from the site iterator, and
                // group stays null.
                siteCollectionItr.sitesForGroup.remove(this);
            }

            ResourceObject ro = createGroupResourceObject(group);
            this.cleanUp(group);

            // Refilling right after the last buffered group is used lets hasNext report the next
            // page without another fetch.
            if (Util.isEmpty(allGroups))
            {
                this.getNextBatch(siteUrl);
            }

            return ro;
        }

        public boolean hasNext() throws ConnectorException
        {

            boolean hasNext = false;

            // Only the buffer is checked; no fetch happens here.
            if (!Util.isEmpty(allGroups) && allGroups.size() > 0)
            {
                hasNext = true;
            }
            else
            {
                hasNext = false;

            }
            return hasNext;

        }

        public boolean getNextBatch(String siteUrl)
                throws ConnectorException
        {

            boolean nextBatchProcessed = false;

            allGroups = getAllGroups(siteUrl, pageSize, end);
            // The offset grows even when the page is empty, for example pageSize 100 moves it 0,
            // 100, 200.
            end = end + pageSize;
            if (!Util.isEmpty(allGroups))
            {
                nextBatchProcessed = true;
            }
            else
            {
                // An empty page marks the site as finished for the shared site set.
                sites.remove(siteUrl);
                nextBatchProcessed = false;
            }
            return nextBatchProcessed;
        }

        /**
         * Will get the all Groups Data from Sharepoint
         * 
         * @throws ConnectorException
         */
        public void getAllGroupsData() throws ConnectorException
        {

            if (!Util.isEmpty(sites))
            {
                // Unlike getNextBatch, the offset only advances when this first load returns
                // groups.
                allGroups = getAllGroups(siteUrl, pageSize, end);
                if (!Util.isEmpty(allGroups))
                {
                    end = end + pageSize;
                }
            }
        }
    }

}
