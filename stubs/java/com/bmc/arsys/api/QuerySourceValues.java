// Stand-in for BMC Remedy's Java API (com.bmc.arsys.api, in no registry): the values of a query's
// source forms. The connector only declares a field of this type and never fills it.
package com.bmc.arsys.api;

public class QuerySourceValues {
}
