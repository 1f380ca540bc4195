package app.model;

public class User implements java.io.Serializable {
}
