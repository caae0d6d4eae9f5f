package com.velleren.hashi3d;

import java.util.ArrayList;
import java.util.List;

public class Bridge {
	public Hashi3dView.Point3d point1;
	public Hashi3dView.Point3d point2;
	public boolean isDoubleBridge;
	
	public Bridge(Hashi3dView.Point3d point1, Hashi3dView.Point3d point2) {
		this.point1 = point1;
		this.point2 = point2;
		this.isDoubleBridge = false;
	}
	
	// Create bridge from string representation.
	// The Hashi3dView is needed in order to create the Point3d objects.
	public Bridge(Hashi3dView view, String stringRepresentation) {
		String[] token = stringRepresentation.split(",");
		this.point1 = view.new Point3d(Integer.valueOf(token[0]),Integer.valueOf(token[1]),Integer.valueOf(token[2]));
		this.point2 = view.new Point3d(Integer.valueOf(token[3]),Integer.valueOf(token[4]),Integer.valueOf(token[5]));
		this.isDoubleBridge = Boolean.valueOf(token[6]);
	}
	
	// Constant hash code, so hash-based collections always fall back on equals().
	@Override
	public int hashCode() {
		return 1;
	}
	
	// When comparing whether one Bridge is equal to another, only compare point1 and point 2 members. isDoubleBridge is
	// not considered when comparing bridges.
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Bridge) {
			Bridge bridgeObj = (Bridge)obj;
			return ((bridgeObj.point1.equals(this.point1) && bridgeObj.point2.equals(this.point2)) || (bridgeObj.point1.equals(this.point2) && bridgeObj.point2.equals(this.point1)));
		}
		
		return false;
	}

	// This returns a list of all points that this bridge "flies over", not including its two end points.
	public List<Hashi3dView.Point3d> getPointsIntersectedByBridge(Hashi3dView view) {
		List<Hashi3dView.Point3d> pointList = new ArrayList<Hashi3dView.Point3d>();
		
		if (this.point1.x != this.point2.x) {
		    // The bridge runs along the x axis.
			int minx = Math.min(this.point1.x, this.point2.x);
			int maxx = Math.max(this.point1.x, this.point2.x);
			// Intersected points must have x values between the two points, NOT including minx and maxx.
			for (int x=minx+1; x<maxx; x++) {
				pointList.add(view.new Point3d(x, this.point1.y, this.point1.z));
			}
		} else if (this.point1.y != this.point2.y) {
			int miny = Math.min(this.point1.y, this.point2.y);
			int maxy = Math.max(this.point1.y, this.point2.y);
			// Intersected points must have y values between the two points, NOT including miny and maxy.
			for (int y=miny+1; y<maxy; y++) {
				pointList.add(view.new Point3d(this.point1.x, y, this.point1.z));
			}
		} else {
			int minz = Math.min(this.point1.z, this.point2.z);
			int maxz = Math.max(this.point1.z, this.point2.z);
			// Intersected points must have z values between the two points, NOT including minz and maxz.
			for (int z=minz+1; z<maxz; z++) {
				pointList.add(view.new Point3d(this.point1.x, this.point1.y, z));
			}
		}
		
		return pointList;
	}
	
	// Serialize the Bridge into a string.
	@Override
	public String toString() {
		return new StringBuilder()
			.append(point1.x).append(",").append(point1.y).append(",").append(point1.z).append(",")
			.append(point2.x).append(",").append(point2.y).append(",").append(point2.z).append(",")
			.append(Boolean.toString(isDoubleBridge))
			.toString();
	}
}
