// Stand-in for Azure AD (the target of AzureADConnector, cloud services not reachable here): its sign-in
// service (LoginRoutes, login.microsoftonline.com) and Microsoft Graph (GraphRoutes, graph.microsoft.com)
// together on one REST stand-in, over one directory seeded from stubs/data/azure. The two hosts' paths do
// not meet: sign-in is under /{tenant}/oauth2/ and /rst2.srf, Graph under /v1.0/ and /beta/.
package targets.rest.azure;

import targets.rest.RestStandIn;

/** {@code RestStandIn 0 targets.rest.azure.AzureRoutes}: both hosts on one port. */
public class AzureRoutes implements RestStandIn.Routes {

    @Override
    public void register(RestStandIn server) throws Exception {
        new LoginRoutes().register(server);
        new GraphRoutes().register(server);
    }
}
