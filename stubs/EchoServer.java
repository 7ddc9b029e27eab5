// Stand-in for the servers that TcpClient's manual checks reach: the push server on 57017 for
// TcpClient.main and the web server on 80 for TcpClient.main2. It writes back each chunk it reads.
// Run: java stubs/EchoServer.java PORT
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class EchoServer {
    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> echo(socket)).start();
            }
        }
    }

    private static void echo(Socket socket) {
        try (Socket s = socket) {
            InputStream input = s.getInputStream();
            OutputStream output = s.getOutputStream();
            byte[] buffer = new byte[4096];
            for (int length; (length = input.read(buffer)) > 0; ) output.write(buffer, 0, length);
        } catch (Exception ignored) {
        }
    }
}
