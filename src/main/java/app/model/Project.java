package app.model;

public class Project implements java.io.Serializable {
}
