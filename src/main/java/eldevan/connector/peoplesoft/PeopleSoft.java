/*
 * Wraps component-interface objects so they can be driven by method name through the shared
 * JavaReflection stub. Each wrapper method runs the same three steps: stub.types with the
 * parameter types, stub.args with the values, then stub.invoke with the method name and the
 * wrapped target. The returned Object is either cast to a primitive or String, or wrapped in
 * another inner class. Because every inner class reads the one outer stub field, its pending types
 * and args are shared state, and each triple has to run in that order with no other stub call
 * between its steps.
 */
package eldevan.connector.peoplesoft;

import java.lang.reflect.Method;

import eldevan.ConnectorException;

///////////////////////////////////////////////////////////////////////////////
public
class PeopleSoft
{
  /**
   * Every wrapper created through this instance routes its calls through this one stub, since the
   * inner classes are non-static and read the outer field.
   */
  public PeopleSoft(JavaReflection refl) {
    stub = refl;
  }

  ///////////////////////////////////////////////////////////////////////////
  public ComponentInterface getComponentInterface(Object o)
  {
    // The object is wrapped as given. No check is made that it exposes the methods the wrapper
    // later invokes, so a mismatch only shows up when a call is made.
    return new ComponentInterface(o);
  }

  ///////////////////////////////////////////////////////////////////////////
  public class ComponentInterface
    extends Item
  {
    /**
     * The private constructor leaves getComponentInterface as the only way in. The target is
     * stored in Item's protected field o, which every method here passes to invoke.
     */
    private ComponentInterface(Object o) { super(o); }

    //////////////////////////////////////////////////////////////////////////
    public void setInteractiveMode(boolean interactive) throws ConnectorException
    {
      // The declared type is primitive boolean, not Boolean, so the reflective lookup matches a
      // setter that takes the primitive.
      stub.types(boolean.class);
      stub.args(interactive);
      stub.invoke("setInteractiveMode", o);
    }

    public void setGetHistoryItems(boolean getHistory) throws ConnectorException
    {
      stub.types(boolean.class);
      stub.args(getHistory);
      stub.invoke("setGetHistoryItems", o);
    }

    public void setEditHistoryItems(boolean editHistory) throws ConnectorException
    {
      stub.types(boolean.class);
      stub.args(editHistory);
      stub.invoke("setEditHistoryItems", o);
    }

    public PropertyInfoCollection getCreateKeyInfoCollection() throws ConnectorException
    {
      // Empty types and args calls come before every no-argument invoke, likewise below. This
      // resets whatever a previous call left in the shared stub, so the lookup matches the
      // zero-parameter method.
      stub.types();
      stub.args();
      PropertyInfoCollection col = new PropertyInfoCollection(stub.invoke("getCreateKeyInfoCollection", o));
      return col;
    }

    public PropertyInfoCollection getGetKeyInfoCollection() throws ConnectorException
    {
      stub.types();
      stub.args();
      PropertyInfoCollection col = new PropertyInfoCollection(stub.invoke("getGetKeyInfoCollection", o));
      return col;
    }

    public String getIds(String delimiter) throws ConnectorException
    {
      stub.types(String.class);
      stub.args(delimiter);
      // A null result stays null after the String cast. Any other non-String result throws
      // ClassCastException here.
      String ids = (String) stub.invoke("getIds", o);
      return ids;
    }

    public PropertyInfoCollection getFindKeyInfoCollection() throws ConnectorException
    {
      stub.types();
      stub.args();
      PropertyInfoCollection col = new PropertyInfoCollection(stub.invoke("getFindKeyInfoCollection", o));
      return col;
    }

    public boolean create() throws ConnectorException
    {
      stub.types();
      stub.args();
      // The cast unboxes to boolean, so a null result from invoke surfaces as a
      // NullPointerException rather than a false.
      boolean create = (Boolean) stub.invoke("create", o);
      return create;
    }

    public boolean save() throws ConnectorException
    {
      stub.types();
      stub.args();
      boolean bsave = (Boolean) stub.invoke("save", o);
      return bsave;
    }

    public boolean cancel() throws ConnectorException
    {
      stub.types();
      stub.args();
      boolean bcancel = (Boolean) stub.invoke("cancel", o);
      return bcancel;
    }

    public DataCollection find() throws ConnectorException
    {
      stub.types();
      stub.args();
      DataCollection col = new DataCollection(stub.invoke("find", o));
      return col;
    }

    public boolean supportsSetPassword() throws ConnectorException
    {
      boolean b=false;

      try {
        // Search for the setPassword method. If found, return boolean
        // true, false otherwise.
        Class psClass   = this.o.getClass();
        // getMethod finds only public methods, inherited ones included, whose parameters are
        // exactly two Strings.
        Method psMethod = psClass.getMethod("setPassword",
                                            new Class[] {String.class, String.class});

        // getMethod throws NoSuchMethodException when nothing matches, so reaching this test means
        // a method was found. A missing method leaves b false through the empty catch.
        if (psMethod != null) {
          b = true;
        }
      }
      catch (NoSuchMethodException e) { }

      // Only reflection on the wrapped object's class is used here; the stub is not called, so its
      // pending state is left untouched.
      return b;
    }

    public boolean setPassword(String password) throws ConnectorException
    {
      stub.types(String.class, String.class);
      // The one password is supplied as both String arguments, matching the two-String signature
      // that supportsSetPassword checks for.
      stub.args(password, password);
      boolean setPswd = (Boolean) stub.invoke("setPassword", o);
      return setPswd;
    }

    public String getEmployeeIDs(String firstVal, String lastVal) throws ConnectorException
    {
      stub.types(String.class, String.class);
      stub.args(firstVal, lastVal);
      String ids = (String) stub.invoke("getEmployeeIDs", o);
      return ids;
    }

    public String getUserNames(String name, long value) throws ConnectorException
    {
      // The primitive long type must match the target's parameter. The long value is passed in the
      // args call at the next line.
      stub.types(String.class, long.class);
      stub.args(name, value);
      String names = (String) stub.invoke("getUserNames", o);
      return names;
    }

    public String getJobRecords(String name) throws ConnectorException
    {
      stub.types(String.class);
      stub.args(name);
      String recs = (String) stub.invoke("getJobRecords", o);
      return recs;
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  public class Item
  {
    /**
     * The constructor is private, but the other inner classes can still call it because they are
     * nested in the same top-level class. DataCollection.getItem and insertItem build Items this
     * way.
     */
    private Item(Object item) { o = item; }

    public DataCollection toDataCollection()
    {
      // The same target object is rewrapped, with no reflective call. Its collection methods then
      // work only if the object itself has getCount, item, deleteItem and insertItem.
      return new DataCollection(o);
    }

    //////////////////////////////////////////////////////////////////////////
    public Object getPropertyByName(String name) throws ConnectorException
    {
      stub.types(String.class);
      stub.args(name);
      return stub.invoke("getPropertyByName", o);
    }

    public void setPropertyByName(String name, Object value) throws ConnectorException
    {
      // Object.class is declared for the value, so the lookup needs a setter whose second
      // parameter is exactly Object, whatever the runtime type of value.
      stub.types(String.class, Object.class);
      stub.args(name, value);
      stub.invoke("setPropertyByName", o);
    }

    public DataCollection getCollectionPropertyByName(String name) throws ConnectorException
    {
      Object val = getPropertyByName(name);
      // A null property value is turned into a ConnectorException naming the property, so callers
      // never get a DataCollection wrapping null.
      if (val == null)
        throw new ConnectorException("Could not find collection: " + name);
      return new DataCollection(val);
    }

    public PropertyInfo getPropertyInfoByName(String name) throws ConnectorException
    {
      stub.types(String.class);
      stub.args(name);
      // The null check below gives the same guarantee as getCollectionPropertyByName: a returned
      // PropertyInfo always wraps a non-null object.
      Object val = stub.invoke("getPropertyInfoByName", o);
      if (val == null) {
        throw new ConnectorException("Could not find property info for: " +
                                     name);
      }
      PropertyInfo info = new PropertyInfo(val);
      return info;
    }

    public PropertyInfoCollection getPropertyInfoCollection() throws ConnectorException
    {
      stub.types();
      stub.args();
      return new PropertyInfoCollection(stub.invoke("getPropertyInfoCollection", o));
    }

    public boolean get() throws ConnectorException
    {
      stub.types();
      stub.args();
      // This is the bare result of invoke, unboxed. It throws NullPointerException if the target
      // returns null.
      return (Boolean) stub.invoke("get", o);
    }

    /**
     * The field is protected so ComponentInterface can pass it to invoke. It is assigned once, in
     * the constructor.
     */
    protected Object o;
  }

  ///////////////////////////////////////////////////////////////////////////
  public class PropertyInfo
  {
    private PropertyInfo(Object o) { propInfo = o; }

    //////////////////////////////////////////////////////////////////////////
    public String getName() throws ConnectorException
    {
      stub.types();
      stub.args();
      String name = (String) stub.invoke("getName", propInfo);
      return name;
    }

    public long getType() throws ConnectorException
    {
      stub.types();
      stub.args();
      // The target must return a boxed Long. An Integer result would fail this cast instead of
      // widening.
      long type = (Long) stub.invoke("getType", propInfo);
      return type;
    }

    public boolean isCollection() throws ConnectorException
    {
      stub.types();
      stub.args();
      // The public name is isCollection, but the target is asked for getIsCollection.
      boolean isColl = (Boolean) stub.invoke("getIsCollection", propInfo);
      return isColl;
    }

    public PropertyInfoCollection getPropertyInfoCollection() throws ConnectorException
    {
      stub.types();
      stub.args();
      PropertyInfoCollection col = new PropertyInfoCollection(stub.invoke("getPropertyInfoCollection", propInfo));
      return col;
    }

    private Object propInfo;
  }

  ///////////////////////////////////////////////////////////////////////////
  public class PropertyInfoCollection
  {
    private PropertyInfoCollection(Object o) { propInfoCollection = o; }

    //////////////////////////////////////////////////////////////////////////
    public long getCount() throws ConnectorException
    {
      stub.types();
      stub.args();
      // This count is the upper bound for item(idx). The indexing base is set by the target, not
      // checked here.
      long count = (Long) stub.invoke("getCount", propInfoCollection);
      return count;
    }

    public PropertyInfo item(long idx) throws ConnectorException
    {
      stub.types(long.class);
      stub.args(idx);
      // The target's item method gets the long idx. A null result becomes a ConnectorException
      // that includes the index, for example "...at index 3".
      Object val = stub.invoke("item", propInfoCollection);
      if (val == null) {
        throw new ConnectorException("Could not retrieve property info for item at index " + idx);
      }
      PropertyInfo info = new PropertyInfo(val);
      return info;
    }

    public PropertyInfo itemByName(String name) throws ConnectorException
    {
      stub.types(String.class);
      stub.args(name);
      // The reflective name is getItemByName, not itemByName, so a rename on either side must keep
      // this string in step.
      Object val = stub.invoke("getItemByName", propInfoCollection);
      if (val == null) {
        throw new ConnectorException("Could not retrieve property info for: " +
                                     name);
      }
      PropertyInfo info = new PropertyInfo(val);
      return info;
    }

    private Object propInfoCollection;
  }

  ///////////////////////////////////////////////////////////////////////////
  public class DataCollection
  {
    private DataCollection(Object o) { collection = o; }

    //////////////////////////////////////////////////////////////////////////
    public long getCount() throws ConnectorException
    {
      stub.types();
      stub.args();
      long count = (Long) stub.invoke("getCount", collection);
      return count;
    }

    public Item getItem(long idx) throws ConnectorException
    {
      stub.types(long.class);
      stub.args(idx);
      // The invoke result is wrapped as returned, so the Item's target is whatever item yields for
      // idx.
      Item item = new Item(stub.invoke("item", collection));
      return item;
    }

    public boolean deleteItem(long idx) throws ConnectorException
    {
      stub.types(long.class);
      stub.args(idx);
      boolean isDeleted = (Boolean) stub.invoke("deleteItem", collection);
      return isDeleted;
    }

    public Item insertItem(long idx) throws ConnectorException
    {
      stub.types(long.class);
      stub.args(idx);
      // The inserted element returned by the target becomes the Item's target. The idx is passed
      // through unchanged for the target to interpret.
      Item item = new Item(stub.invoke("insertItem", collection));
      return item;
    }

    private Object collection;
  }

  //////////////////////////////////////////////////////////////////////////
  private JavaReflection stub;
}
