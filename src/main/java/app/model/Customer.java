package app.model;

public class Customer implements java.io.Serializable {
}
