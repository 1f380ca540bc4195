package app.model;

public class Negotiation implements java.io.Serializable {
}
