package app.model;

public class Phase implements java.io.Serializable {
}
