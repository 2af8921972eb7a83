#!/usr/bin/env python3
"""Stand-in NNTP server for the tests and runs of the nntp: and news: URLs (RFC 977 subset).

Not a news server: it keeps the articles of the groups named on its command line in memory and
answers LIST, GROUP, HEAD, BODY, ARTICLE, STAT, XOVER, NEWGROUPS, NEWNEWS, MODE READER, POST and
QUIT on 127.0.0.1. Usage: nntpd.py PORT GROUP[,GROUP...]; it prints "ready" once listening.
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

    def find(self, arg):
        """The (number, article) that arg names: a number of the current group, or a message id."""
        with lock:
            if arg.startswith("<"):
                for arts in groups.values():
                    for n, a in enumerate(arts):
                        if header(a, b"Message-ID").decode("latin-1") == arg:
                            return 0, a
                return None
            arts = groups.get(self.group, [])
            n = int(arg) if arg else self.current
            return (n, arts[n - 1]) if 0 < n <= len(arts) else None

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
        self.group, self.current = None, 0
        self.send("200 NNTP stand-in ready, posting ok")
        for raw in self.rfile:
            words = raw.decode("latin-1").strip().split()
            if not words:
                continue
            cmd, arg = words[0].upper(), " ".join(words[1:])
            if cmd == "QUIT":
                return self.send("205 bye")
            elif cmd == "MODE":
                self.send("200 reader")
            elif cmd == "LIST":
                self.send("215 list of newsgroups follows")
                with lock:
                    self.text([("%s %d %d y" % (g, len(a), 1 if a else 0)).encode() for g, a in groups.items()])
            elif cmd == "GROUP":
                if arg not in groups:
                    self.send("411 no such group")
                    continue
                self.group, n = arg, len(groups[arg])
                self.current = 1 if n else 0
                self.send("211 %d %d %d %s" % (n, 1 if n else 0, n, arg))
            elif cmd in ("HEAD", "BODY", "ARTICLE", "STAT"):
                found = self.find(arg) if (arg or self.group) else None
                if found is None:
                    self.send("430 no such article" if arg.startswith("<") else "423 no such article number")
                    continue
                n, a = found
                if n:
                    self.current = n
                mid = header(a, b"Message-ID").decode("latin-1")
                code = {"ARTICLE": 220, "HEAD": 221, "BODY": 222, "STAT": 223}[cmd]
                self.send("%d %d %s" % (code, n, mid))
                head, _, body = a.partition(b"\r\n\r\n")
                if cmd != "STAT":
                    self.text((head if cmd == "HEAD" else body if cmd == "BODY" else a).split(b"\r\n"))
            elif cmd == "XOVER":
                if self.group is None:
                    self.send("412 no group selected")
                    continue
                lo, _, hi = arg.partition("-")
                arts = groups[self.group]
                lo = int(lo) if lo else self.current
                hi = int(hi) if hi else (len(arts) if _ else lo)
                self.send("224 overview follows")
                rows = []
                for n in range(max(lo, 1), min(hi, len(arts)) + 1):
                    a = arts[n - 1]
                    rows.append(b"\t".join([str(n).encode()] + [header(a, h) for h in (b"Subject", b"From", b"Date", b"Message-ID", b"References")] + [str(len(a)).encode(), str(a.count(b"\r\n")).encode()]))
                self.text(rows)
            elif cmd == "NEWGROUPS":
                self.send("231 no new groups")
                self.text([])
            elif cmd == "NEWNEWS":
                self.send("230 no new articles")
                self.text([])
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
