package app.belnoren;

public interface HttpClient {
  enum HttpMethod { GET, POST, PUT }

  HttpResponse request(String url, String content, HttpMethod method) throws HttpException;

  HttpResponse requestWithoutBody(String url, HttpMethod method) throws HttpException;
}
