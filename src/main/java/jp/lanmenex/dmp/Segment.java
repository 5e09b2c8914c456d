/*
 * Pairs a server-supplied segment ID with its epoch value; getSegments creates one per array
 * entry, and both fields are plain settable ints.
 */
package jp.lanmenex.dmp;

public class Segment {

	private int segmentID = 0;
	private int epoch = 0;
	
	public int getSegmentID() {
		return segmentID;
	}
	public void setSegmentID(int segmentID) {
		this.segmentID = segmentID;
	}
	public int getEpoch() {
		return epoch;
	}
	public void setEpoch(int epoch) {
		this.epoch = epoch;
	}
	
	public Segment(int segmentID, int epoch) {
		this.segmentID = segmentID;
		this.epoch = epoch;
	}
	
	@Override
	public String toString() {
		return "Segment segment_id: " + segmentID + " epoch: " + epoch;

	}
	
}
