#!/usr/bin/env python3
"""Stand-in NNTP server for the tests and runs of the nntp: and news: URLs (RFC 977 subset).

Not a news server: it keeps the articles of the groups named on its command line in memory and
answers what OwnNntpClient sends on 127.0.0.1: LIST, GROUP, HEAD by number, ARTICLE by message id,
POST and QUIT. Usage: nntpd.py PORT GROUP[,GROUP...]; it prints "ready" once listening.
"""
import email.utils
import socketserver
import sys
import threading
import time

groups = {}            # name -> list of articles (bytes, CRLF lines), number = index + 1
lock = threading.Lock()


def header(article, name):
    for line in article.split(b"\r\n\r\n", 1)[0].split(b"\r\n"):
        if line.lower().startswith(name.lower() + b":"):
            return line[len(name) + 1:].strip()
    return b""


class Handler(socketserver.StreamRequestHandler):
    def send(self, line):
        self.wfile.write(line.encode("latin-1") + b"\r\n")

    def text(self, lines):
        for line in lines:
            self.wfile.write((b"." if line.startswith(b".") else b"") + line + b"\r\n")
        self.wfile.write(b".\r\n")

    def post(self):
        self.send("340 send article; end with .")
        lines = []
        while True:
            line = self.rfile.readline().rstrip(b"\r\n")
            if line == b".":
                break
            lines.append(line[1:] if line.startswith(b"..") else line)
        article = b"\r\n".join(lines)
        head = article.split(b"\r\n\r\n", 1)[0]
        if not header(article, b"Message-ID"):
            head += ("\r\nMessage-ID: <%s.%d@stub>" % (time.time(), threading.get_ident())).encode()
        if not header(article, b"Date"):
            head += ("\r\nDate: " + email.utils.formatdate()).encode()
        article = head + article[len(article.split(b"\r\n\r\n", 1)[0]):]
        names = [g.strip() for g in header(article, b"Newsgroups").decode("latin-1").split(",") if g.strip() in groups]
        if not names:
            return self.send("441 posting failed: no such group")
        with lock:
            for g in names:
                groups[g].append(article)
        self.send("240 article posted")

    def handle(self):
        self.group = None
        self.send("200 NNTP stand-in ready, posting ok")
        for raw in self.rfile:
            words = raw.decode("latin-1").strip().split()
            if not words:
                continue
            cmd, arg = words[0].upper(), " ".join(words[1:])
            if cmd == "QUIT":
                return self.send("205 bye")
            elif cmd == "LIST":
                self.send("215 list of newsgroups follows")
                with lock:
                    self.text([("%s %d %d y" % (g, len(a), 1 if a else 0)).encode() for g, a in groups.items()])
            elif cmd == "GROUP":
                if arg not in groups:
                    self.send("411 no such group")
                    continue
                self.group, n = arg, len(groups[arg])
                self.send("211 %d %d %d %s" % (n, 1 if n else 0, n, arg))
            elif cmd == "HEAD":
                arts = groups.get(self.group)
                if arts is None:
                    self.send("412 no group selected")
                    continue
                with lock:
                    a = arts[int(arg) - 1] if arg.isdigit() and 0 < int(arg) <= len(arts) else None
                if a is None:
                    self.send("423 no such article number")
                    continue
                self.send("221 %s %s" % (arg, header(a, b"Message-ID").decode("latin-1")))
                self.text(a.split(b"\r\n\r\n", 1)[0].split(b"\r\n"))
            elif cmd == "ARTICLE":
                with lock:
                    found = [a for arts in groups.values() for a in arts if header(a, b"Message-ID").decode("latin-1") == arg]
                if not found:
                    self.send("430 no such article")
                    continue
                self.send("220 0 %s" % arg)
                self.text(found[0].split(b"\r\n"))
            elif cmd == "POST":
                self.post()
            else:
                self.send("500 command not recognized")


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    for name in sys.argv[2].split(","):
        groups[name] = []
    server = Server(("127.0.0.1", int(sys.argv[1])), Handler)
    print("ready", flush=True)
    server.serve_forever()
