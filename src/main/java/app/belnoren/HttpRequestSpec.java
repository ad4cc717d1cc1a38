/*
 * Value object pairing a key and a value with an HTTP method. Equality and hashing use all three
 * fields, and any of them may be null.
 */
package app.belnoren;

public class HttpRequestSpec {
    private String key;
    private String value;
    private final HttpClient.HttpMethod method;

    public HttpRequestSpec(String key, String value, HttpClient.HttpMethod method) {
        this.key = key;
        this.value = value;
        this.method = method;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public HttpClient.HttpMethod getMethod() {
        return method;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HttpRequestSpec that = (HttpRequestSpec) o;

        // Key and value are compared null-safely with equals, while the method is compared by
        // reference.
        if (key != null ? !key.equals(that.key) : that.key != null) return false;
        if (method != that.method) return false;
        if (value != null ? !value.equals(that.value) : that.value != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields with the 31 multiplier, counting null as 0, so equal
        // specs always hash equally.
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (method != null ? method.hashCode() : 0);
        return result;
    }
}
