package fr.evbelix.kafkaLatency.model;

//A person of listPersons.json, sent as JSON by the producers and read back by every consumer
public class Person {

    /**
     * Jackson fills these through the implicit no-argument constructor and the setters, and
     * Spark's bean encoder uses the getter and setter pairs.
     */
    private String firstName;
    private String lastName;
    /**
     * A missing age stays 0.
     */
    private int age;
    private String email;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

}
