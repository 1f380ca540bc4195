package app.model;

public class Goods implements java.io.Serializable {
}
