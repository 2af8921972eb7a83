package FI.zentebex.beans;

import java.beans.FeatureDescriptor;

/**
 * A bean and one feature of it: a property, an indexed property or a method
 * with its parameter. A null feature descriptor stands for the bean itself.
 */
public class BeanFeature {
    
    public Object bean;
    public FeatureDescriptor featureDescriptor;
    // Key passed first to a method feature, or null
    public String parameter;
    
    public BeanFeature(Object bean, FeatureDescriptor featureDescriptor) {
        this(bean, featureDescriptor, null);
    }
    
    public BeanFeature(Object bean, FeatureDescriptor featureDescriptor, String parameter) {
        this.bean = bean;
        this.featureDescriptor = featureDescriptor;
        this.parameter = parameter;
    }
    
} // BeanFeature
