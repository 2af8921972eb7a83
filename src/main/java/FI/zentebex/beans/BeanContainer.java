package FI.zentebex.beans;

import java.beans.BeanInfo;
import java.beans.FeatureDescriptor;
import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.beancontext.BeanContextServicesSupport;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Container for beans
 */
public class BeanContainer {
    
    // Bean commons
    public static BeanContainer instance = null;
    public static BeanContextServicesSupport bcss = null;
    public static Map<String,Map<String,FeatureDescriptor>> featureDescriptorsMap =
        new java.util.Hashtable<String,Map<String,FeatureDescriptor>>();
    public static java.util.Map<Class<?>,Class<?>> classesOfPrimitiveTypes;
    
    static {
        // getConstructor on a primitive class finds nothing, so convertValue maps to the wrapper.
        // Each primitive type but void is mapped.
        classesOfPrimitiveTypes = new HashMap<Class<?>,Class<?>>();
        try {
            classesOfPrimitiveTypes.put(Boolean.TYPE, Class.forName("java.lang.Boolean"));
            classesOfPrimitiveTypes.put(Byte.TYPE, Class.forName("java.lang.Byte"));
            classesOfPrimitiveTypes.put(Character.TYPE, Class.forName("java.lang.Character"));
            classesOfPrimitiveTypes.put(Double.TYPE, Class.forName("java.lang.Double"));
            classesOfPrimitiveTypes.put(Float.TYPE, Class.forName("java.lang.Float"));
            classesOfPrimitiveTypes.put(Integer.TYPE, Class.forName("java.lang.Integer"));
            classesOfPrimitiveTypes.put(Long.TYPE, Class.forName("java.lang.Long"));
            classesOfPrimitiveTypes.put(Short.TYPE, Class.forName("java.lang.Short"));
        } catch(Exception e) { //Just in case
            // A static initializer cannot throw checked exceptions, so any failure stops the class
            // from loading.
            throw new Error(e.toString());
        }
    } // static {}
    
    // Must be called before creating beans
    synchronized public static void prepare() {
        // Repeated calls keep the first instance and bcss. createBean needs bcss, which is null
        // until this runs.
        if(instance != null ) return;
        instance = new BeanContainer();
        bcss = new BeanContextServicesSupport(null,Locale.getDefault(),false,false);
    } // prepare()
    
    // Examine properties and methods of the class of a bean
    public static Map examine(Object bean) throws IntrospectionException {
        // Look for already created map
        Map featureDescMap =
            (featureDescriptorsMap.get(bean.getClass().getName()));
        // Cached per class name, so introspection runs once per name.
        if( featureDescMap!=null ) return featureDescMap;
        
        // Create map of FeatureDescriptors for property names and method names
        featureDescMap = new HashMap();
        // Get FeatureDescriptors for properties
        BeanInfo beanInfo = Introspector.getBeanInfo(bean.getClass());
        PropertyDescriptor[] propertyDescriptors =
                beanInfo.getPropertyDescriptors();
        for(int i=0; i < propertyDescriptors.length; i++ ) {
            featureDescMap.put(propertyDescriptors[i].getName(),
                    propertyDescriptors[i]);
        }
        // Get FeatureDescriptors for methods
        MethodDescriptor[] methodDescriptors = beanInfo.getMethodDescriptors();
        // Methods go in after properties, so a method named like a property replaces it. For
        // overloaded methods only the last descriptor per name is kept.
        for(int i=0; i < methodDescriptors.length; i++ ) {
            featureDescMap.put(methodDescriptors[i].getName(),
                    methodDescriptors[i]);
        }
        // Store map for future reference
        featureDescriptorsMap.put(bean.getClass().getName(), featureDescMap);
        return featureDescMap;
    }// examine(Object)
    
    // Get close method if one is available
    public static Method getCloseMethod(Map<String,FeatureDescriptor> featureDescriptorsMap) {
        // Returns null when "close" is absent or names a property rather than a method.
        FeatureDescriptor fd = featureDescriptorsMap.get("close");
        return fd instanceof MethodDescriptor ? ((MethodDescriptor)fd).getMethod() : null;
    } // getCloseMethod(..)
    
    // Call close method of a bean, ignoring exceptions
    public static void callCloseMethod(Object bean, Method m) {
        try {
            // Only the two checked reflection exceptions are swallowed. A close that takes
            // parameters fails with an unchecked IllegalArgumentException, which propagates.
            m.invoke(bean);
        } catch(IllegalAccessException iae) {
        } catch(InvocationTargetException ite) {
        }
    } // callCloseMethod(..)
    
    // Get a bean from containers of current and outer scopes
    public static Object getBean(String name, BeanContainer[] beanContainerStack) {
        // Searches from the innermost scope outward. A missing bean and a bean stored as null both
        // fall through to outer scopes.
        for(int i = beanContainerStack.length -1; i >= 0; --i ) {
            Object result = beanContainerStack[i].getBean(name);
            if( result!=null ) return result;
        }
        return null;
    }// getBean(String, BeanContainer[])

    // Get BeanFeature for a field of a bean
    public static BeanFeature getBeanFeature(Object bean, String beanName,
            String propertyName, boolean assignment)
            throws IllegalAccessException, InvocationTargetException, ParseException {
        if(propertyName != null ) {
            // An element of an array loop comes in its holder; its properties are the element's.
            if(bean instanceof BeanFeature) bean = ((BeanFeature)bean).bean;
            // Delimiters come back as tokens, so "item:key" yields "item", ":" and "key", and the
            // loop walks one segment at a time.
            StringTokenizer nameToks = new StringTokenizer(propertyName, ":{}", true);
            FeatureDescriptor fd;
            while(nameToks.hasMoreTokens()) {
                // Property name may have indexing pattern
                String name = nameToks.nextToken().trim();
                if(name.equals(":")) continue;
                else if(name.equals("}")) break;
                else if(name.equals("{")) {
                    // nextToken("") takes the whole rest of the string, so no tokens remain and
                    // the resolved name is always the last segment.
                    Object subFieldValue = getBeanProperty(bean, beanName,
                            nameToks.nextToken("").substring(1));
                    if(subFieldValue instanceof String)
                        name = (String)subFieldValue;
                    else
                        name = subFieldValue.toString();
                }
                // Whitespace-only segments, or a braced lookup resolving to "", are rejected.
                if(name.equals(""))
                    throw new ParseException("Invalid property name " +
                            propertyName + " in " + beanName, 0);
                // A bean reached through a getter is examined here if its class was not yet.
                Map featureDescMap;
                try {
                    featureDescMap = examine(bean);
                } catch(IntrospectionException ie) {
                    throw new ParseException(ie.toString(), 0);
                }
                fd = (FeatureDescriptor)featureDescMap.get(name);
                boolean isLast = !nameToks.hasMoreTokens();
                // Without a direct match, the name is tried as an accessor: "count" becomes
                // "getCount", or "setCount" only on the last segment of an assignment. The check
                // above guarantees charAt(0) exists.
                if(fd == null ) fd = (FeatureDescriptor)featureDescMap.get((assignment && isLast? "set" : "get")
                        + Character.toUpperCase(name.charAt(0)) + name.substring(1));
                if(fd == null )
                    throw new ParseException("Property " + name +
                            " not found from " + propertyName + " in " + beanName, 0);
                // The last segment is returned uninvoked so the caller decides whether to read or
                // write it.
                if(isLast) return new BeanFeature(bean, fd);
                // A method segment must be followed by ":" and a parameter. For "item:key" as the
                // last step, the feature keeps "key" for a later call; for "item:key:sub",
                // item("key") is invoked now and the walk continues on its result.
                if(fd instanceof MethodDescriptor) {
                    // Get object identified by method with given parameter
                    if(!nameToks.nextToken().equals(":") || !nameToks.hasMoreTokens())
                        throw new ParseException("Invalid property name " +
                                propertyName + " in " + beanName, 0);
                    String parameter = nameToks.nextToken();
                    if(!nameToks.hasMoreTokens())
                        return new BeanFeature(bean, fd, parameter);
                    bean = ((MethodDescriptor)fd).getMethod().invoke(bean, parameter);
                    if(bean == null) throw new ParseException("Property "
                            + name + " with parameter " + parameter +
                            " has no value in " + beanName, 0);
                } else {
                    // Get object identified by property
                    bean = ((PropertyDescriptor)fd).getReadMethod().invoke(bean);
                    if(bean == null) throw new ParseException("Property " + name +
                            " has no value in " + beanName, 0);
                }
                // Later error messages name the segment that produced the current bean.
                beanName = name;
            }
        } // propertyName != null
        // Reached when propertyName is null or empty, or after "}". The bean itself is wrapped
        // with a null descriptor so getProperty returns it unchanged.
        return bean instanceof BeanFeature ?
            (BeanFeature)bean : new BeanFeature(bean, null);
    } // getBeanFeature(Object, String, String, boolean)
    
    // Get value of a property of a bean or the bean itself
    public static Object getProperty(BeanFeature beanFeature)
            throws IllegalAccessException, InvocationTargetException, ParseException {
        return (beanFeature.featureDescriptor == null) ? beanFeature.bean :
            (beanFeature.featureDescriptor instanceof PropertyDescriptor) ?
                ((PropertyDescriptor)beanFeature.featureDescriptor).getReadMethod().invoke(beanFeature.bean) :
                ((MethodDescriptor)beanFeature.featureDescriptor).getMethod().invoke(beanFeature.bean,
                    new Object[] {beanFeature.parameter});
    }// getProperty(..)
    
    // Get value of an indexed property of a bean
    public static Object getProperty(BeanFeature beanFeature, int ix)
            throws IllegalAccessException, InvocationTargetException, ParseException {
        // The index is passed last, after any stored parameter.
        return (beanFeature.featureDescriptor instanceof IndexedPropertyDescriptor) ?
            ((IndexedPropertyDescriptor)beanFeature.featureDescriptor).getIndexedReadMethod().invoke(beanFeature.bean,
                    new Object[] {new Integer(ix)}) :
            (beanFeature.featureDescriptor instanceof PropertyDescriptor) ?
            ((PropertyDescriptor)beanFeature.featureDescriptor).getReadMethod().invoke(beanFeature.bean,
                    new Object[] {new Integer(ix)}) :
                ((MethodDescriptor)beanFeature.featureDescriptor).getMethod().invoke(beanFeature.bean,
                    beanFeature.parameter == null ? new Object[] {new Integer(ix)} :
                    new Object[] {beanFeature.parameter, new Integer(ix)});
    }// getProperty(..)
    
    // Get value of a property of a bean
    public static Object getBeanProperty(Object bean, String beanName, String propertyName)
            throws IllegalAccessException, InvocationTargetException, ParseException {
        return getProperty(getBeanFeature(bean, beanName, propertyName, false));
    }// getBeanProperty(Object, String, String)
    
    // Get value of an indexed property of a bean
    public static Object getBeanProperty(Object bean, String beanName, String propertyName, int ix)
            throws IllegalAccessException, InvocationTargetException, ParseException {
        return getProperty(getBeanFeature(bean, beanName, propertyName, false), ix);
    }// getBeanProperty(Object, String, String, int)
    
    // Convert value to Class of last parameter only
    public static Object convertValue(Object o, Method m) throws InstantiationException, IllegalAccessException, InvocationTargetException  {
        // o must be non-null and m must take at least one parameter, since the last one is
        // indexed.
        Class[] paramTypes = m.getParameterTypes();
        // Request values come as String[]; a setter of one value takes the first.
        if(o instanceof String[] && !paramTypes[paramTypes.length-1].isArray())
            o = ((String[])o)[0];
        Class typeOfO = o.getClass();
        // Only an exact class match skips conversion. Since o is never primitive, an int parameter
        // always converts: a String "42" becomes Integer("42"). An Integer finds no
        // Integer(Integer) constructor and is passed unchanged for invoke to unbox.
        if(typeOfO != paramTypes[paramTypes.length-1]) {
            // Try conversion to intended primitive, like Integer
            try {
                Class convertedClass = paramTypes[paramTypes.length-1];
                if(convertedClass.isPrimitive()) {
                    convertedClass = classesOfPrimitiveTypes.get(convertedClass);
                }
                Constructor constr = convertedClass.getConstructor(new Class[] { typeOfO });
                o = constr.newInstance(new Object[] {o});
            } catch(NoSuchMethodException e) { // Just in case
            }
        } // Conversion of o
        return o;
    } // convertValue(Object, Method)
    
    // Set value of a property of a bean
    public static void setProperty(BeanFeature beanFeature, Object value)
            throws InstantiationException, IllegalAccessException, InvocationTargetException, ParseException {
        Method m = beanFeature.featureDescriptor instanceof PropertyDescriptor ?
            ((PropertyDescriptor)beanFeature.featureDescriptor).getWriteMethod() :
            ((MethodDescriptor)beanFeature.featureDescriptor).getMethod();
        value = convertValue(value, m);
        // With a parameter the call is m(parameter, value), matching the keyed setter shape.
        m.invoke(beanFeature.bean,
            beanFeature.parameter == null ? new Object[] {value} :
                new Object[] {beanFeature.parameter, value});
    }// setProperty(..)
    
    // Set value of an indexed property of a bean
    public static void setProperty(BeanFeature beanFeature, int ix, Object value)
            throws  InstantiationException, IllegalAccessException, InvocationTargetException, ParseException {
        Method m = beanFeature.featureDescriptor instanceof PropertyDescriptor ?
            ((PropertyDescriptor)beanFeature.featureDescriptor).getWriteMethod() :
            ((MethodDescriptor)beanFeature.featureDescriptor).getMethod();
        value = convertValue(value, m);
        // The index goes before the value, after any parameter.
        m.invoke(beanFeature.bean,
            beanFeature.parameter == null ? new Object[] {new Integer(ix), value} :
                new Object[] {beanFeature.parameter, new Integer(ix), value});
    }// setProperty(..)
    
    // Set value of a property of a bean
    public static void setBeanProperty(Object bean, String beanName,
            String propertyName, Object value )
            throws  InstantiationException, IllegalAccessException,
            InvocationTargetException, ParseException {
        setProperty(getBeanFeature(bean, beanName, propertyName, true), value);
    }// setBeanProperty(Object, String, String, Object)
    
    // Set value of an indexed property of a bean
    public static void setBeanProperty(Object bean, String beanName,
            String propertyName, int ix, Object value )
            throws  InstantiationException, IllegalAccessException,
            InvocationTargetException, ParseException {
        setProperty(getBeanFeature(bean, beanName, propertyName, true), ix, value);
    }// setBeanProperty(Object, String, String, int, Object)
    
    // Invoke a method of a bean
    public static void invokeMethod(Object bean, String methodName,
            Object[] arguments ) throws IllegalAccessException,
            InvocationTargetException, ParseException {
        // examine must have run for this class; createBean ensures that.
        Map featureDescMap = featureDescriptorsMap.get(bean.getClass().getName());
        FeatureDescriptor fd = (FeatureDescriptor)featureDescMap.get(methodName);
        if(fd instanceof MethodDescriptor)
            ((MethodDescriptor)fd).getMethod().invoke(bean, arguments);
        else throw new ParseException("Method " + methodName
                + " of bean class " + bean.getClass().getName() + " not found", 0);
    }// invokeMethod(..)
    
    // Dynamic members
    
    public Map<String,Object> beans = new HashMap<String,Object>();
    
    // Check if a bean is found from container
    public final boolean containsBean(String beanName) {
        return beans.containsKey(beanName);
    }// containsBean(String)

    // Get a bean from container
    public final Object getBean(String beanName) {
        return beans.get(beanName);
    }// getBean(String)
    
    // Create a bean
    public Object createBean(String beanName, String className)
        throws ClassNotFoundException, java.beans.IntrospectionException, IOException {
        Object newBean = bcss.instantiateChild(className);
        examine(newBean);
        // An existing bean with the same name is replaced without being closed.
        beans.put(beanName, newBean);
        return newBean;
    }// createBean(String, String)
    
    // Close resources of all beans
    synchronized public void close() {
        for(Iterator is = beans.values().iterator(); is.hasNext(); ) {
            Object o = is.next();
            // The bean context holds every created bean until it is removed here.
            bcss.remove(o);
            Map featureDescriptorsMap = BeanContainer.featureDescriptorsMap.get(o.getClass().getName());
            // Beans whose class was never examined are skipped, since no close method can be found
            // for them.
            if(featureDescriptorsMap == null) continue;
            final Method m = getCloseMethod(featureDescriptorsMap);
            if(m != null) callCloseMethod(o, m);
        }
        // Reached only if no close call threw an unchecked exception.
        beans.clear();
    }// close()
    
} // BeanContainer
