#!/usr/bin/env python3
"""Stand-in for an ESC/POS receipt printer (the built-in one on 127.0.0.1:9100, or a network one).

Listens on a loopback TCP port and takes each connection's bytes as one job. A job is written to
the output folder twice: job-N.bin as received and job-N.txt as readable text, with the ESC/POS
commands dropped and the rest decoded as CP1252. A connection that sends nothing prints nothing.

  python3 stubs/printer.py [--port 9100] [--out DIR]

Prints "listening on PORT" once it accepts jobs.
"""
import argparse
import os
import socketserver

# Bytes that follow each command's lead-in (ESC or GS, then the command byte).
ARGS = {(0x1B, ord("@")): 0}


def text_of(job):
    out, i = bytearray(), 0
    while i < len(job):
        b = job[i]
        if b in (0x1B, 0x1D) and i + 1 < len(job):
            i += 2 + ARGS.get((b, job[i + 1]), 1)
            continue
        out.append(b)
        i += 1
    return out.decode("cp1252", errors="replace")


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=9100)
    ap.add_argument("--out", default="target/printer")
    args = ap.parse_args()
    os.makedirs(args.out, exist_ok=True)
    count = [len([f for f in os.listdir(args.out) if f.endswith(".bin")])]

    class Job(socketserver.BaseRequestHandler):
        def handle(self):
            chunks = []
            while True:
                data = self.request.recv(65536)
                if not data:
                    break
                chunks.append(data)
            job = b"".join(chunks)
            if not job:
                return
            count[0] += 1
            name = os.path.join(args.out, "job-%d" % count[0])
            with open(name + ".txt", "w", encoding="utf-8") as f:
                f.write(text_of(job))
            with open(name + ".bin", "wb") as f:
                f.write(job)

    socketserver.TCPServer.allow_reuse_address = True
    server = socketserver.TCPServer(("127.0.0.1", args.port), Job)
    print("listening on %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
