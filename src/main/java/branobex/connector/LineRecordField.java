/*
 * Describes one named field of a line record by start and end column, a length and two flags
 * (boolean and multi); all but the name can be changed after construction.
 */
package branobex.connector;

public class LineRecordField {
	
	String _name;
	int _start;
	int _end;
	int _length;
	boolean _boolean;
	boolean _multi;

	/**
	 * Defaults for an unset field: columns -1, length 0, flags false.
	 */
	private LineRecordField(){
		_name = null;
		_start = -1;
		_end = -1;
		_length = 0;
		_multi = false;
		_boolean = false;
	}

	public LineRecordField(String name, int startingCol, int endingCol) {
		this();
		_name = name;
		_start = startingCol;
		_end = endingCol;
		// Length is end minus start, so columns 5 to 12 give 7; later setStart or setEnd calls do
		// not recompute it.
		_length = endingCol - startingCol;
	}
	
	public LineRecordField(String name, int startingCol, int endingCol, int length) {
		this(name, startingCol, endingCol);
		// The explicit length replaces the derived one and need not equal end minus start.
		_length = length;
	}
	
	public int getStart() {
		return _start;
	}
	
	public void setStart(int start) {
		_start = start;
	}
	
	public int getEnd() {
		return _end;
	}
	
	public void setEnd(int end) {
		_end = end;
	}

	public int getLength() {
		return _length;
	}
	
	public void setLength(int length) {
		_length = length;
	}

	public String getName() {
		return _name;
	}
	
	public boolean isBoolean() {
		return _boolean;
	}

	public void setBoolean(boolean isBoolean) {
		_boolean = isBoolean;
	}

	public boolean isMulti() {
		return _multi;
	}

	public void setMulti(boolean multi) {
		_multi = multi;
	}
}
