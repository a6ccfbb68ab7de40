package com.talvatra.puzzle;

/**
 * Scales raw readings into sensitivity steps. Raw values are expected within MIN_VALUE..MAX_VALUE
 * (-1000..1000).
 */
public class Accelerometer {
	/** Number of dimensions taken into account */
	private static final int DIMENSIONS = 3;
	/** Quantity name for the Sensor Library */
	private static final String ACCELEROMETER_QUANTITY = "acceleration";
	
	/** Maximun value possible. */
	private static final int MAX_VALUE = 1000;
	/** Minimun value possible. */
	private static final int MIN_VALUE = -1000;
	
	/** X dimension identifier */
	private static final int X = 0;
	/** Y dimension identifier */
	private static final int Y = 1;
	/** Z dimension identifier */
	private static final int Z = 2;
	
	/** Number of samples used for filtering */
	private int samples;
  
    /** Noise threshold, in raw units */
    private int threshold;
    /** Raw units per sensitivity step */
    private int delta;
    
    /** Accelerometer acceleration. */
    private int[] acceleration = new int[DIMENSIONS];

	/** Auxiliary acceleration. */
	private int[] auxAcceleration = new int[DIMENSIONS];
    
    /**
     * Builds the accelerometer
     * @param samples Number of samples used for filtering
     * @param sensibility Change sensibility
     * @param noise Noise from readings
     */
    public Accelerometer (int samples, int sensibility, int noise)
    {
    	super();
    	this.samples = samples;
    	// sensibility must be nonzero, or the integer division throws ArithmeticException.
    	// Example: sensibility 10 gives delta 1000 / 10 = 100 raw units per step.
    	this.delta = MAX_VALUE / sensibility;
    	// Example: delta 100 and noise 3 give a threshold of 300 raw units.
    	this.threshold = delta * noise;       
    }
    
    /**
     * Sets up the accelerometer 
     * @return true if an accelerometer is used false otherwise
     */
    public boolean init ()
    {      
      // Reports that no accelerometer is used, so the acceleration values keep their initial
      // zeros.
      return false;
    }
   
    /**
     * Connects to the accelerometer 
     * @param sendEvents whether a listener should be used
     */
    public void connect (boolean sendEvents)
    {
    }
    
    /**
     * Disconnects the accelerometer 
     */
    public void disconnect()
    {      
    }
    
    /**
     * Updates the accelerometer value
     */
    public void update ()
    {
	}
    
    /**
     * Getter for the X dimension
     * @return the normalized raw data for the X dimension
     */
    public int getValueX ()
    {
    	// Integer division truncates toward zero. With delta 100, raw 250 gives 2 and raw -250
    	// gives -2, so the full raw range maps to -sensibility..sensibility.
    	return (acceleration[X] / delta);
    }
    
    /**
     * Getter for the Y dimension
     * @return the normalized raw data for the Y dimension
     */
    public int getValueY ()
    {
    	return (acceleration[Y] / delta);
    }
    
    /**
     * Getter for the Z dimension
     * @return the normalized raw data for the Z dimension
     */
    public int getValueZ ()
    {
    	return (acceleration[Z] / delta);
    }
}
