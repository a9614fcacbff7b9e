/*
 * Holds the directory search settings for a connector: base DNs, filters, a search scope, forest
 * and domain names, and four sets of membership search DNs. The map constructor reads a fixed list
 * of option keys, runs DN values through ADUtil, and sends every value through the public setters,
 * so the trimming in setIterateSearchFilter and the per-entry normalization in
 * setGroupMembershipSearchDNs also apply to constructed objects. Every constructor and accessor is
 * wrapped the same way: it builds a JoinPoint from a static descriptor, reports entry to the
 * ConnectorTracingAspect, does one read or assignment, reports exit with the result, and on any
 * Throwable reports it and rethrows it unchanged. The static initializer must build those
 * descriptors and bind the aspect before any of these methods run; toString, preClinit and
 * localAspectOf are not traced.
 */
package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorTracingAspect;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Fields stay null until set. The map constructor fills at most the six string fields from
 * searchDN to searchScope plus _groupMembershipSearchDNs; forest name, domain DN and the
 * cross-domain, local and FSP sets are only ever filled through their setters.
 */
public class SearchDNConfig {
    // Fields
    String _searchDN;
    /**
     * Set by the map constructor to the primaryGroupSearchDN option or, when that option is
     * absent, to the already normalized searchDN value passed through ADUtil.removeSpacesFromDN a
     * second time.
     */
    String _primaryGroupSearchDN;
    /**
     * Kept trimmed when non-empty, because its only writer is setIterateSearchFilter.
     */
    String _iterateSearchFilter;
    /**
     * Undivided semicolon-separated list as stored by the constructor; the split, per-entry
     * normalized form lives in _groupMembershipSearchDNs, and changing this string through its
     * setter does not rebuild that set.
     */
    String _groupMembershipSearchDN;
    String _groupMemberFilterString;
    String _searchScope;
    String _forestName;
    String _domainDN;
    /**
     * Distinct entries of _groupMembershipSearchDN when built by the constructor; each
     * setGroupMembershipSearchDNs call replaces it outright rather than merging.
     */
    Set<String> _groupMembershipSearchDNs;
    /**
     * This and the next two sets are stored by reference exactly as passed to their setters, with
     * no copying and no DN normalization, unlike _groupMembershipSearchDNs.
     */
    Set<String> _crossDomainGroupMembershipSearchDNs;
    Set<String> _localMembershipSearchDNs;
    Set<String> _FSPMembershipSearchDNs;
    
    
    /**
     * Constructor for the SearchDNConfig object.
     * 
     * @param options
     *            A Map object containing search DN information
     */
    public SearchDNConfig(Map options) {
        // The JoinPoint carries this instance and the options map as its argument, so the aspect
        // sees the raw map on entry.
        JoinPoint point = Factory.makeJP(constructorOptionsJP, this, this, options);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
            // Each option is read with two get calls, one for the null test and one for the value;
            // a missing key and a key mapped to null are treated alike and leave the field null. A
            // null map throws NullPointerException here, which is reported through
            // traceConstructorThrow and rethrown.
            if (options.get("searchDN") != null) {
                setSearchDN(ADUtil.removeSpacesFromDN(Util.otos(options.get("searchDN"))));
            }
            
            // This step must come after the searchDN step, because the fallback reads _searchDN;
            // when searchDN was not supplied that field is still null and null is what
            // ADUtil.removeSpacesFromDN receives.
            if (options.get("primaryGroupSearchDN") != null) {
                setPrimaryGroupSearchDN(ADUtil.removeSpacesFromDN(Util.otos(options.get("primaryGroupSearchDN"))));
            } else {
                setPrimaryGroupSearchDN(ADUtil.removeSpacesFromDN(_searchDN));
            }
            
            // The filter gets no DN normalization here; the setter only trims it.
            if (options.get("iterateSearchFilter") != null) {
                setIterateSearchFilter(Util.otos(options.get("iterateSearchFilter")));
            }
            
            // Example: if the normalized value is "OU=A,DC=ex;OU=B,DC=ex;OU=A,DC=ex", it is kept
            // whole in _groupMembershipSearchDN, split at each ';' into three strings, and the
            // HashSet keeps two. String.split drops trailing empty pieces, so "OU=A,DC=ex;" yields
            // one entry, while a leading ';' yields an empty first entry.
            if (options.get("groupMembershipSearchDN") != null) {
                setGroupMembershipSearchDN(ADUtil.removeSpacesFromDN(Util.otos(options
                        .get("groupMembershipSearchDN"))));
                
                // Splits the value read back through the getter, so it divides exactly what was
                // just stored; setGroupMembershipSearchDNs then runs each piece through
                // ADUtil.removeSpacesFromDNWithoutCaseChange.
                setGroupMembershipSearchDNs(new HashSet<>(Arrays.asList(getGroupMembershipSearchDN().split(";"))));
            }
            
            // Stored as given, with no trimming and no DN normalization.
            if (options.get("groupMemberFilterString") != null) {
                setGroupMemberFilterString(Util.otos(options.get("groupMemberFilterString")));
            }
            
            // Kept as free text; nothing here checks it against a list of allowed scope names.
            if (options.get("searchScope") != null) {
                setSearchScope(Util.otos(options.get("searchScope")));
            }
            // Exit is reported only after every present option has been applied.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
            return;
        } catch (Throwable e) {
            // A failure in ADUtil, Util or any setter lands here and is rethrown unchanged, so no
            // partly filled object is returned; a failing setter has already reported its own
            // throw before this one.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
            throw e;
        }
    }
    
    /**
     * Leaves every field null; callers fill the object through the setters, and only entry and
     * exit are traced.
     */
    public SearchDNConfig() {
        JoinPoint point = Factory.makeJP(defaultConstructorJP, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
            return;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
            throw e;
        }
    }
    
    /**
     * Returns the field as is; the value is handed to traceMethodExit before it is returned, so
     * the aspect sees every result.
     */
    public String getForestName()
    {
      JoinPoint point = Factory.makeJP(getForestNameJP, this, this);
      try {
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
        String forestName = this._forestName;
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, forestName);
        return forestName;
      } catch (Throwable e) {
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
        throw e;
      }
    }
    
    /**
     * The only way _forestName gets a value, since the map constructor never sets it. Void setters
     * report exit with null as the result.
     */
    public void setForestName(String aForestName)
    {
      JoinPoint point = Factory.makeJP(setForestNameJP, this, this, aForestName);
      try {
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
        this._forestName = aForestName;
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        return;
      } catch (Throwable e) {
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
        throw e;
      }
    }
    
    /**
     * Null unless setDomainDN has been called; the map constructor reads no domain option.
     */
    public String getDomainDN()
    {
      JoinPoint point = Factory.makeJP(getDomainDNJP, this, this);
      try {
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
        String domainDN = this._domainDN;
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, domainDN);
        return domainDN;
      } catch (Throwable e) {
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
        throw e;
      }
    }
    
    /**
     * Stores the value as given; no DN normalization is applied, unlike the DN options handled in
     * the map constructor.
     */
    public void setDomainDN(String aADDomainDN)
    {
      JoinPoint point = Factory.makeJP(setDomainDNJP, this, this, aADDomainDN);
      try {
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
        this._domainDN = aADDomainDN;
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        return;
      } catch (Throwable e) {
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
        throw e;
      }
    }
    
    /**
     * Returns the stored set itself, not a copy, so a caller that modifies it changes this
     * object's state; null until the setter runs.
     */
    public Set<String> getCrossGroupMembershipSearchDNs()
    {
      JoinPoint point = Factory.makeJP(getCrossGroupMembershipSearchDNsJP, this, this);
      try {
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
        Set<String> searchDNs = this._crossDomainGroupMembershipSearchDNs;
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, searchDNs);
        return searchDNs;
      } catch (Throwable e) {
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
        throw e;
      }
    }
    
    /**
     * Keeps the caller's set reference without copying or normalizing its entries, so later edits
     * by the caller show through the getter.
     */
    public void setCrossGroupMembershipSearchDNs(Set<String> aSet)
    {
      JoinPoint point = Factory.makeJP(setCrossGroupMembershipSearchDNsJP, this, this, aSet);
      try {
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
        this._crossDomainGroupMembershipSearchDNs = aSet;
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        return;
      } catch (Throwable e) {
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
        throw e;
      }
    }
    
    /**
     * Same reference semantics as the cross-domain getter: the live stored set or null.
     */
    public Set<String> getFSPMembershipSearchDNs()
    {
      JoinPoint point = Factory.makeJP(getFSPMembershipSearchDNsJP, this, this);
      try {
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
        Set<String> searchDNs = this._FSPMembershipSearchDNs;
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, searchDNs);
        return searchDNs;
      } catch (Throwable e) {
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
        throw e;
      }
    }
    
    /**
     * Stores the reference as passed; a null argument clears the field.
     */
    public void setFSPMembershipSearchDNs(Set<String> aSet)
    {
      JoinPoint point = Factory.makeJP(setFSPMembershipSearchDNsJP, this, this, aSet);
      try {
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
        this._FSPMembershipSearchDNs = aSet;
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        return;
      } catch (Throwable e) {
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
        throw e;
      }
    }
    
    /**
     * Returns the live stored set, or null when setLocalMembershipSearchDNs has not been called.
     */
    public Set<String> getLocalMembershipSearchDNs()
    {
      JoinPoint point = Factory.makeJP(getLocalMembershipSearchDNsJP, this, this);
      try {
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
        Set<String> searchDNs = this._localMembershipSearchDNs;
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, searchDNs);
        return searchDNs;
      } catch (Throwable e) {
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
        throw e;
      }
    }
    
    /**
     * Stores the reference without copying, so the caller and this object share one set.
     */
    public void setLocalMembershipSearchDNs(Set<String> aSet)
    {
      JoinPoint point = Factory.makeJP(setLocalMembershipSearchDNsJP, this, this, aSet);
      try {
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
        this._localMembershipSearchDNs = aSet;
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        return;
      } catch (Throwable e) {
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
        throw e;
      }
    }
    
    /**
     * When built from options this is the searchDN value after ADUtil.removeSpacesFromDN; a value
     * given later to setSearchDN is returned as given.
     */
    public String getSearchDN() {
        JoinPoint point = Factory.makeJP(getSearchDNJP, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            String searchDN = _searchDN;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, searchDN);
            return searchDN;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }
    
    /**
     * Does not touch _primaryGroupSearchDN: the fallback from searchDN happens only once, inside
     * the map constructor, so changing searchDN afterwards leaves the primary group DN as it was.
     */
    public void setSearchDN(String searchDN) {
        JoinPoint point = Factory.makeJP(setSearchDNJP, this, this, searchDN);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this._searchDN = searchDN;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
            return;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }
    
    /**
     * Returns whatever was last stored, which after the map constructor is never missing the
     * fallback step, though it can still be null when neither DN option was given.
     */
    public String getPrimaryGroupSearchDN() {
        JoinPoint point = Factory.makeJP(getPrimaryGroupSearchDNJP, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            String searchDN = _primaryGroupSearchDN;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, searchDN);
            return searchDN;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }
    
    /**
     * Stores the value as given; only the map constructor normalizes before calling this.
     */
    public void setPrimaryGroupSearchDN(String searchDN) {
        JoinPoint point = Factory.makeJP(setPrimaryGroupSearchDNJP, this, this, searchDN);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this._primaryGroupSearchDN = searchDN;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
            return;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }
    
    /**
     * Returns the trimmed filter, or null when none was set.
     */
    public String getIterateSearchFilter() {
        JoinPoint point = Factory.makeJP(getIterateSearchFilterJP, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            String searchFilter = _iterateSearchFilter;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, searchFilter);
            return searchFilter;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }
    
    public void setIterateSearchFilter(String searchFilter) {
        JoinPoint point = Factory.makeJP(setIterateSearchFilterJP, this, this, searchFilter);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Trims only when Util.isNotNullOrEmpty accepts the value, so a null is stored as null
            // instead of failing on trim(). Example: "  (objectClass=user) " is stored as
            // "(objectClass=user)".
            if (Util.isNotNullOrEmpty(searchFilter)) {
                searchFilter = searchFilter.trim();
            }
            this._iterateSearchFilter = searchFilter;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
            return;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }
    
    /**
     * Returns the undivided list string; getGroupMembershipSearchDNs holds the split entries.
     */
    public String getGroupMembershipSearchDN() {
        JoinPoint point = Factory.makeJP(getGroupMembershipSearchDNJP, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            String searchDN = _groupMembershipSearchDN;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, searchDN);
            return searchDN;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }
    
    /**
     * Changes only the string; _groupMembershipSearchDNs keeps its old entries until
     * setGroupMembershipSearchDNs is called, as the map constructor does right after this.
     */
    public void setGroupMembershipSearchDN(String groupMembershipSearchDN) {
        JoinPoint point = Factory.makeJP(setGroupMembershipSearchDNJP, this, this, groupMembershipSearchDN);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this._groupMembershipSearchDN = groupMembershipSearchDN;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
            return;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }
    
    /**
     * Returns the filter string exactly as stored, untrimmed.
     */
    public String getGroupMemberFilterString() {
        JoinPoint point = Factory.makeJP(getGroupMemberFilterStringJP, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            String filterString = _groupMemberFilterString;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, filterString);
            return filterString;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }
    
    /**
     * No trimming or validation; the value is kept verbatim.
     */
    public void setGroupMemberFilterString(String groupMemberFilterString) {
        JoinPoint point = Factory.makeJP(setGroupMemberFilterStringJP, this, this, groupMemberFilterString);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this._groupMemberFilterString = groupMemberFilterString;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
            return;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }
    
    /**
     * Returns the scope text exactly as it was set, or null.
     */
    public String getSearchScope() {
        JoinPoint point = Factory.makeJP(getSearchScopeJP, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            String searchScope = _searchScope;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, searchScope);
            return searchScope;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }
    
    /**
     * Accepts any string, including null, without checking it.
     */
    public void setSearchScope(String searchScope) {
        JoinPoint point = Factory.makeJP(setSearchScopeJP, this, this, searchScope);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this._searchScope = searchScope;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
            return;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }
    
    /**
     * After setGroupMembershipSearchDNs with a non-null set, this is the new HashSet built there,
     * not the set the caller passed in.
     */
    public Set<String> getGroupMembershipSearchDNs() {
        JoinPoint point = Factory.makeJP(getGroupMembershipSearchDNsJP, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            Set<String> searchDNs = _groupMembershipSearchDNs;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, searchDNs);
            return searchDNs;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }
    
    public void setGroupMembershipSearchDNs(Set<String> groupMembershipSearchDNs) {
        JoinPoint point = Factory.makeJP(setGroupMembershipSearchDNsJP, this, this, groupMembershipSearchDNs);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Stores a space-normalized copy of the caller's set, so later changes the caller
            // makes do not show through getGroupMembershipSearchDNs. A null set is accepted and
            // leaves the field null.
            this._groupMembershipSearchDNs = groupMembershipSearchDNs;
            
            if (_groupMembershipSearchDNs != null) {
                Set<String> normalizedDNs = new HashSet<>();
                for (String searchDN : _groupMembershipSearchDNs) {
                    // Entries that Util.isNotNullOrEmpty rejects skip normalization but are still
                    // added, so a null or empty entry survives into the new set.
                    if (Util.isNotNullOrEmpty(searchDN)) {
                        searchDN = ADUtil.removeSpacesFromDNWithoutCaseChange(searchDN);
                    }
                    // Entries that normalize to the same string collapse into one, so the
                    // resulting set can be smaller than the input.
                    normalizedDNs.add(searchDN);
                }
                // The field is replaced only after the loop finishes; if normalization throws
                // partway, the field still points at the caller's set assigned above.
                this._groupMembershipSearchDNs = normalizedDNs;
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
            return;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }
    
    /**
     * Not traced. Lists only the eight string fields that pass Util.isNotNullOrEmpty and leaves
     * out all four sets. Example: with searchDN "DC=ex" and searchScope "subtree" set and
     * everything else null, it returns "SearchDNConfig[searchDN=DC=ex, searchScope=subtree]".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("SearchDNConfig[");
        
        // Only searchDN is written without a leading ", "; each later field adds its own separator
        // before its name.
        if (Util.isNotNullOrEmpty(_searchDN)) {
            sb.append("searchDN=" + _searchDN);
        }
        
        if (Util.isNotNullOrEmpty(_primaryGroupSearchDN)) {
            sb.append(", primaryGroupSearchDN=" + _primaryGroupSearchDN);
        }
        
        if (Util.isNotNullOrEmpty(_iterateSearchFilter)) {
            sb.append(", iterateSearchFilter=" + _iterateSearchFilter);
        }
        
        if (Util.isNotNullOrEmpty(_groupMembershipSearchDN)) {
            sb.append(", groupMembershipSearchDN=" + _groupMembershipSearchDN);
        }
        
        if (Util.isNotNullOrEmpty(_groupMemberFilterString)) {
            sb.append(", groupMemberFilterString=" + _groupMemberFilterString);
        }
        
        if (Util.isNotNullOrEmpty(_searchScope)) {
            sb.append(", searchScope=" + _searchScope);
        }
        
        if (Util.isNotNullOrEmpty(_forestName)) {
            sb.append(", forestName=" + _forestName);
        }
        
        if (Util.isNotNullOrEmpty(_domainDN)) {
            sb.append(", domainDN=" + _domainDN);
        }
        
        sb.append("]");
        
        return sb.toString();
    }
    
    /**
     * Stays null until the static initializer assigns it, and every traced method reaches it
     * through localAspectOf.
     */
    private static transient ConnectorTracingAspect aspectInstance;
    
    // Tracing aspect instance bound to this class.
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return aspectInstance;
    }
    
    /**
     * Creates one StaticPart for each traced constructor and method plus one for static
     * initialization. The signatures are built from strings rather than read by reflection, so
     * renaming a method or changing its parameters needs a matching change in its descriptor here.
     */
    private static void preClinit() {
        Factory factory = new Factory("SearchDNConfig.java", SearchDNConfig.class);
        constructorOptionsJP = factory.makeSJP("constructor-execution",
                factory.makeConstructorSig("1",
                        "branobex.connector.activedirectory.SearchDNConfig", "java.util.Map",
                        "options", ""), 27);
        defaultConstructorJP = factory.makeSJP("constructor-execution", factory.makeConstructorSig(
                "1", "branobex.connector.activedirectory.SearchDNConfig", "", "", ""), 50);
        getForestNameJP = factory.makeSJP("method-execution", factory.makeMethodSig("1",
                "getForestName", "branobex.connector.activedirectory.SearchDNConfig", "", "", "",
                "java.lang.String"), 52);
        setForestNameJP = factory.makeSJP("method-execution", factory.makeMethodSig("1",
                "setForestName", "branobex.connector.activedirectory.SearchDNConfig",
                "java.lang.String", "forestName", "", "void"), 55);
        getDomainDNJP = factory.makeSJP("method-execution", factory.makeMethodSig("1",
                "getDomainDN", "branobex.connector.activedirectory.SearchDNConfig", "", "", "",
                "java.lang.String"), 58);
        setDomainDNJP = factory.makeSJP("method-execution", factory.makeMethodSig("1",
                "setDomainDN", "branobex.connector.activedirectory.SearchDNConfig",
                "java.lang.String", "domainDN", "", "void"), 61);
        getCrossGroupMembershipSearchDNsJP = factory.makeSJP("method-execution", factory
                .makeMethodSig("1", "getCrossGroupMembershipSearchDNs",
                        "branobex.connector.activedirectory.SearchDNConfig", "", "", "",
                        "java.util.Set"), 64);
        setCrossGroupMembershipSearchDNsJP = factory.makeSJP(
                "method-execution",
                factory.makeMethodSig("1", "setCrossGroupMembershipSearchDNs",
                        "branobex.connector.activedirectory.SearchDNConfig", "java.util.Set",
                        "crossGroupMembershipSearchDNs", "", "void"), 67);
        getFSPMembershipSearchDNsJP = factory.makeSJP("method-execution", factory.makeMethodSig(
                "1", "getFSPMembershipSearchDNs",
                "branobex.connector.activedirectory.SearchDNConfig", "", "", "", "java.util.Set"),
                71);
        setFSPMembershipSearchDNsJP = factory.makeSJP("method-execution", factory.makeMethodSig(
                "1", "setFSPMembershipSearchDNs",
                "branobex.connector.activedirectory.SearchDNConfig", "java.util.Set",
                "fSPMembershipSearchDNs", "", "void"), 74);
        getLocalMembershipSearchDNsJP = factory.makeSJP("method-execution", factory.makeMethodSig(
                "1", "getLocalMembershipSearchDNs",
                "branobex.connector.activedirectory.SearchDNConfig", "", "", "", "java.util.Set"),
                77);
        setLocalMembershipSearchDNsJP = factory.makeSJP("method-execution", factory.makeMethodSig(
                "1", "setLocalMembershipSearchDNs",
                "branobex.connector.activedirectory.SearchDNConfig", "java.util.Set",
                "localMembershipSearchDNs", "", "void"), 80);
        getSearchDNJP = factory.makeSJP("method-execution", factory.makeMethodSig("1",
                "getSearchDN", "branobex.connector.activedirectory.SearchDNConfig", "", "", "",
                "java.lang.String"), 83);
        setSearchDNJP = factory.makeSJP("method-execution", factory.makeMethodSig("1",
                "setSearchDN", "branobex.connector.activedirectory.SearchDNConfig",
                "java.lang.String", "searchDN", "", "void"), 86);
        getPrimaryGroupSearchDNJP = factory.makeSJP("method-execution", factory.makeMethodSig("1",
                "getPrimaryGroupSearchDN", "branobex.connector.activedirectory.SearchDNConfig", "",
                "", "", "java.lang.String"), 89);
        setPrimaryGroupSearchDNJP = factory.makeSJP("method-execution", factory.makeMethodSig("1",
                "setPrimaryGroupSearchDN", "branobex.connector.activedirectory.SearchDNConfig",
                "java.lang.String", "primaryGroupSearchDN", "", "void"), 92);
        getIterateSearchFilterJP = factory.makeSJP("method-execution", factory.makeMethodSig("1",
                "getIterateSearchFilter", "branobex.connector.activedirectory.SearchDNConfig", "",
                "", "", "java.lang.String"), 95);
        setIterateSearchFilterJP = factory.makeSJP("method-execution", factory.makeMethodSig("1",
                "setIterateSearchFilter", "branobex.connector.activedirectory.SearchDNConfig",
                "java.lang.String", "iterateSearchFilter", "", "void"), 98);
        getGroupMembershipSearchDNJP = factory.makeSJP("method-execution", factory.makeMethodSig(
                "1", "getGroupMembershipSearchDN",
                "branobex.connector.activedirectory.SearchDNConfig", "", "", "", "java.lang.String"),
                104);
        setGroupMembershipSearchDNJP = factory.makeSJP("method-execution", factory.makeMethodSig(
                "1", "setGroupMembershipSearchDN",
                "branobex.connector.activedirectory.SearchDNConfig", "java.lang.String",
                "groupMembershipSearchDN", "", "void"), 107);
        getGroupMemberFilterStringJP = factory.makeSJP("method-execution", factory.makeMethodSig(
                "1", "getGroupMemberFilterString",
                "branobex.connector.activedirectory.SearchDNConfig", "", "", "", "java.lang.String"),
                110);
        setGroupMemberFilterStringJP = factory.makeSJP("method-execution", factory.makeMethodSig(
                "1", "setGroupMemberFilterString",
                "branobex.connector.activedirectory.SearchDNConfig", "java.lang.String",
                "groupMemberFilterString", "", "void"), 113);
        getSearchScopeJP = factory.makeSJP("method-execution", factory.makeMethodSig("1",
                "getSearchScope", "branobex.connector.activedirectory.SearchDNConfig", "", "", "",
                "java.lang.String"), 116);
        setSearchScopeJP = factory.makeSJP("method-execution", factory.makeMethodSig("1",
                "setSearchScope", "branobex.connector.activedirectory.SearchDNConfig",
                "java.lang.String", "searchScope", "", "void"), 119);
        getGroupMembershipSearchDNsJP = factory.makeSJP("method-execution", factory.makeMethodSig(
                "1", "getGroupMembershipSearchDNs",
                "branobex.connector.activedirectory.SearchDNConfig", "", "", "", "java.util.Set"),
                122);
        setGroupMembershipSearchDNsJP = factory.makeSJP("method-execution", factory.makeMethodSig(
                "1", "setGroupMembershipSearchDNs",
                "branobex.connector.activedirectory.SearchDNConfig", "java.util.Set",
                "groupMembershipSearchDNs", "", "void"), 126);
        // This descriptor is used once, by initLogger in the static block, and by no instance
        // method.
        initializerJP = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8",
                "branobex.connector.activedirectory.SearchDNConfig"), 0);
    }
    
    /**
     * These descriptors have no initializers of their own, so preClinit, called from the static
     * block, is the only place they get values.
     */
    private static JoinPoint.StaticPart constructorOptionsJP;
    private static JoinPoint.StaticPart defaultConstructorJP;
    private static JoinPoint.StaticPart getForestNameJP;
    private static JoinPoint.StaticPart setForestNameJP;
    private static JoinPoint.StaticPart getDomainDNJP;
    private static JoinPoint.StaticPart setDomainDNJP;
    private static JoinPoint.StaticPart getCrossGroupMembershipSearchDNsJP;
    private static JoinPoint.StaticPart setCrossGroupMembershipSearchDNsJP;
    private static JoinPoint.StaticPart getFSPMembershipSearchDNsJP;
    private static JoinPoint.StaticPart setFSPMembershipSearchDNsJP;
    private static JoinPoint.StaticPart getLocalMembershipSearchDNsJP;
    private static JoinPoint.StaticPart setLocalMembershipSearchDNsJP;
    private static JoinPoint.StaticPart getSearchDNJP;
    private static JoinPoint.StaticPart setSearchDNJP;
    private static JoinPoint.StaticPart getPrimaryGroupSearchDNJP;
    private static JoinPoint.StaticPart setPrimaryGroupSearchDNJP;
    private static JoinPoint.StaticPart getIterateSearchFilterJP;
    private static JoinPoint.StaticPart setIterateSearchFilterJP;
    private static JoinPoint.StaticPart getGroupMembershipSearchDNJP;
    private static JoinPoint.StaticPart setGroupMembershipSearchDNJP;
    private static JoinPoint.StaticPart getGroupMemberFilterStringJP;
    private static JoinPoint.StaticPart setGroupMemberFilterStringJP;
    private static JoinPoint.StaticPart getSearchScopeJP;
    private static JoinPoint.StaticPart setSearchScopeJP;
    private static JoinPoint.StaticPart getGroupMembershipSearchDNsJP;
    private static JoinPoint.StaticPart setGroupMembershipSearchDNsJP;
    private static JoinPoint.StaticPart initializerJP;
    // Builds the join point descriptors, then binds and initializes the tracing aspect.
    static {
        // preClinit must run first, because initLogger below reads initializerJP.
        preClinit();
        // Binding must come before initLogger, because localAspectOf only returns this field and
        // would give null otherwise.
        aspectInstance = ConnectorTracingAspect
                .ajc$createAspectInstance("branobex.connector.activedirectory.SearchDNConfig");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(initializerJP);
    }
}
