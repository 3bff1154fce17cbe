// Stand-in for the signage server (the CMS) that CDM displays talk to; not the real server.
// It serves the REST content endpoint, the media files and the socket.io namespaces
// /display/<companySlug>, and gives the operator's side as small /admin routes.
// Start: node stubs/server.js (PORT, default 3000; MEDIA_DIR, default stubs/media).
const express = require('express');
const http = require('http');
const path = require('path');
const { Server } = require('socket.io');

const port = Number(process.env.PORT || 3000);
const mediaDir = process.env.MEDIA_DIR || path.join(__dirname, 'media');

const app = express();
const server = http.createServer(app);
const io = new Server(server);

const currentContent = new Map(); // company slug -> DisplayContent last stored
const displays = new Map(); // socket id -> { socket, slug, query }

app.use((req, res, next) => {
  console.log(`${req.method} ${req.originalUrl}${req.headers.range ? ` ${req.headers.range}` : ''}`);
  next();
});
app.use(express.json({ limit: '5mb' }));

app.get('/api/display/:slug/current', (req, res) => {
  const content = currentContent.get(req.params.slug);
  if (!content) return res.status(404).json({ error: `No content for ${req.params.slug}` });
  res.json(content);
});

function emitToDisplays(slug, event, data) {
  let count = 0;
  for (const display of displays.values()) {
    if (display.slug === slug) {
      display.socket.emit(event, data);
      count++;
    }
  }
  return count;
}

app.post('/admin/:slug/content', (req, res) => {
  currentContent.set(req.params.slug, req.body);
  res.json({ displays: emitToDisplays(req.params.slug, 'content-update', req.body) });
});

for (const event of ['reload', 'refresh']) {
  app.post(`/admin/:slug/${event}`, (req, res) => {
    res.json({ displays: emitToDisplays(req.params.slug, event) });
  });
}

app.get('/admin/displays', (req, res) => {
  res.json([...displays.entries()].map(([id, { slug, query }]) => ({ id, slug, query })));
});

// Media files at their mediaPath, with Content-Length, HEAD and Range requests.
app.use(express.static(mediaDir));

io.of(/^\/display\/[^/]+$/).on('connection', (socket) => {
  const slug = socket.nsp.name.substring('/display/'.length);
  const { fingerprint, name, deviceInfo } = socket.handshake.query;
  displays.set(socket.id, { socket, slug, query: { fingerprint, name, deviceInfo } });
  console.log(`display connected: ${slug} ${name} (${fingerprint})`);
  socket.on('disconnect', () => displays.delete(socket.id));
  socket.emit('display-registered', { slug, fingerprint });
});

server.listen(port, '127.0.0.1', () => {
  console.log(`Signage server stand-in listening on http://127.0.0.1:${server.address().port}`);
});
