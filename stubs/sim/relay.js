// Stands in for the app's socket.io relay server (the service behind the socket.io URLs the
// websocket, websocket_broadcasted, fcm and syncvision code connect to): every event a client
// emits goes to all the other clients. Listens on 127.0.0.1 at the port given as the first
// argument (0 = a free one), prints "listening <port>" once it accepts connections and then
// "connect <query as JSON>" for each client.
const http = require('http');
const { Server } = require('socket.io');

const server = http.createServer();
const io = new Server(server, { maxHttpBufferSize: 1e7 });
io.on('connection', (socket) => {
  console.log('connect ' + JSON.stringify(socket.handshake.query));
  socket.onAny((event, ...args) => socket.broadcast.emit(event, ...args));
});
server.listen(Number(process.argv[2] || 0), '127.0.0.1', () => {
  console.log('listening ' + server.address().port);
});
