package app.model;

public class Manager implements java.io.Serializable {
}
