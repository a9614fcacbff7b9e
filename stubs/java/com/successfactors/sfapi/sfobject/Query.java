// Stand-in for the SuccessFactors SFAPI generated SOAP client (not served by any registry): called members only.
package com.successfactors.sfapi.sfobject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Query {
    private String queryString;
    private final List<SFParameter> params = new ArrayList<>();
    public void setQueryString(String q) { queryString = q; }
    public String getQueryString() { return queryString; }
    public void setParam(SFParameter[] p) { params.clear(); if (p != null) params.addAll(Arrays.asList(p)); }
    public void addParam(SFParameter p) { params.add(p); }
    public SFParameter[] getParam() { return params.toArray(new SFParameter[0]); }
}
