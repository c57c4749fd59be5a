package ca.obbezo.security.feature;

/**
 * A parameter value for a feature instance.
 * Implement this interface to supply the value.
 */
public interface FeatureInstanceParameter<T>  {
	
	/**
	 * Gets the value of the parameter.
	 * @return the value   
	 */
	public T get();

}
