package app.model;

import java.io.Serializable;

/**
 * One negotiation phase of phase_list. Serializable: the filter screen hands the list to the
 * picker as Intent extra "PhaseList".
 */
public class Phase implements Serializable {

	private int index;
	private String value;
	private String name;

	public Phase(int index, String value, String name) {
		this.index = index;
		this.value = value;
		this.name = name;
	}

	public int getIndex() { return index; }
	public void setIndex(int index) { this.index = index; }
	public void setValue(String value) { this.value = value; }
	public void setName(String name) { this.name = name; }
	/** The phase value is its id. */
	public String getPhaseId() { return value; }
	public String getPhaseName() { return name; }
}
