package com.talvatra.puzzle;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Utility class that reads a CPL file holding the coordinates of sprite clips.
 * 
 */
public class MCPLReader {
	public static short[][] readCplFile(String cplFile) throws Exception {
	    DataInputStream dstrm = null;
	    short[][] coordinates = null;
	    try {
	      // If the resource is missing, dstrm stays null, the first read fails inside the try and
	      // null is returned.
	      InputStream in = (new String()).getClass().getResourceAsStream(cplFile);
	      dstrm = in == null ? null : new DataInputStream(in);
	      // The leading int is read only to skip it.
	      dstrm.readInt();
	      byte flag = dstrm.readByte();
	      int noOfClips = dstrm.readShort();

	      // Each set bit among the low four flag bits adds one coordinate per clip. Flag 0x0F
	      // gives 4, 0x05 gives 2.
	      int flagCoordinates = (((flag & 0x1) != 0) ? 1 : 0) + (((flag & 0x2) != 0) ? 1 : 0) + (((flag & 0x4) != 0) ? 1 : 0);
	      int extraCoordinate = ((flag & 0x8) != 0) ? 1 : 0;
	      int noOfCoordinates = flagCoordinates + extraCoordinate;
	      coordinates = new short[noOfClips][noOfCoordinates];

	      for (int clipIndex = 0; clipIndex < noOfClips; clipIndex++) {
	        for (int coordinateIndex = 0; coordinateIndex < noOfCoordinates; coordinateIndex++) {
	          coordinates[clipIndex][coordinateIndex] = dstrm.readShort();
	        }
	      }

	    } catch (Exception e) {
	      // A read failure returns whatever has been read so far
	    } finally {
	      if (dstrm != null)
	        dstrm.close();
	    }
	    // Null if reading failed before allocation, otherwise a possibly partly filled array.
	    return coordinates;
	  }
}
