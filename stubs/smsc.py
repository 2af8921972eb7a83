#!/usr/bin/env python3
"""Stand-in SMS centre (and GSM modem) for running the SMS gateway on one machine.

It replaces the operator's SMS centre that the NBS and CIMD transports of the native library
FI_zentebex_own talk to, and the GSM modem on a serial port that MobileSocketImpl talks to.

  smsc.py HOST:PORT SPOOL [--modem PATH NUMBER]   run the centre on UDP HOST:PORT
  smsc.py HOST:PORT send FROM TO PORT TEXT        act as a phone: send TEXT to number TO

Every message the gateway sends is kept in SPOOL as NNNN.sms: header lines To, From, Port,
Transport, a blank line, then the message bytes. With --modem, a pseudo terminal linked at PATH
answers AT commands as a modem with number NUMBER (text mode: AT+CMGS sends; messages to
NUMBER wait in its memory for AT+CMGL and AT+CMGD).

Datagrams: gateway -> centre "BIND number\\n", "SUBMIT to port from transport\\n" + data;
phone -> centre "MO from to port\\n" + data; centre -> gateway "DELIVER from port\\n" + data, or
"ERROR malformed SUBMIT\\n" for a SUBMIT without its four words.
"""
import os, pty, select, socket, sys, time, tty


def address(arg):
    host, port = arg.rsplit(':', 1)
    return host, int(port)


def main():
    centre = address(sys.argv[1])
    if sys.argv[2] == 'send':
        frm, to, port, text = sys.argv[3:7]
        socket.socket(socket.AF_INET, socket.SOCK_DGRAM).sendto(
            ('MO %s %s %s\n' % (frm, to, port)).encode() + text.encode('latin-1'), centre)
        return
    spool = sys.argv[2]
    os.makedirs(spool, exist_ok=True)
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind(centre)
    bound = {}
    modem = None
    if len(sys.argv) > 5 and sys.argv[3] == '--modem':
        modem, slave = pty.openpty()
        tty.setraw(slave)
        link, modem_number = sys.argv[4], sys.argv[5]
        if os.path.lexists(link):
            os.remove(link)
        os.symlink(os.ttyname(slave), link)
        bound[modem_number] = 'modem'
    count = [0, 0]

    def keep(to, port, frm, transport, data):
        count[0] += 1
        name = os.path.join(spool, '%04d.sms' % count[0])
        with open(name + '.tmp', 'wb') as f:
            f.write(('To: %s\nFrom: %s\nPort: %s\nTransport: %s\n\n' % (to, frm, port, transport)).encode())
            f.write(data)
        os.rename(name + '.tmp', name)

    line = b''
    inbox = {}
    to = None
    print('SMS centre on %s:%d' % centre, flush=True)
    while True:
        ready = select.select([sock] + ([modem] if modem is not None else []), [], [])[0]
        if sock in ready:
            packet, peer = sock.recvfrom(65536)
            head, _, data = packet.partition(b'\n')
            words = head.decode('latin-1').split()
            if words[:1] == ['BIND']:
                bound[words[1]] = peer
            elif words[:1] == ['SUBMIT'] and len(words) == 5:
                keep(words[1], words[2], words[3], words[4], data)
            elif words[:1] == ['SUBMIT']:
                sock.sendto(b'ERROR malformed SUBMIT\n', peer)
            elif words[:1] == ['MO'] and words[2] in bound:
                if bound[words[2]] == 'modem':
                    count[1] += 1
                    inbox[count[1]] = (words[1], time.strftime('%y/%m/%d,%H:%M:%S+00'), data)
                else:
                    sock.sendto(('DELIVER %s %s\n' % (words[1], words[3])).encode() + data, bound[words[2]])
        if modem is not None and modem in ready:
            line += os.read(modem, 4096)
            while True:
                if to is not None:
                    if b'\x1a' not in line:
                        break
                    text, line = line.split(b'\x1a', 1)
                    keep(to, 0, modem_number, 'mobile', text)
                    os.write(modem, ('\r\n+CMGS: %d\r\n\r\nOK\r\n' % (count[0] % 256)).encode())
                    to = None
                    continue
                if b'\r' not in line:
                    break
                command, line = line.split(b'\r', 1)
                command = command.strip()
                line = line.lstrip(b'\n')
                if command.upper().startswith(b'AT+CMGS='):
                    to = command[8:].strip(b'"').decode()
                    os.write(modem, b'\r\n> ')
                elif command.upper().startswith(b'AT+CMGL'):
                    for index in sorted(inbox):
                        frm, stamp, data = inbox[index]
                        os.write(modem, ('\r\n+CMGL: %d,"REC UNREAD","%s",,"%s"\r\n' % (index, frm, stamp)).encode() + data)
                    os.write(modem, b'\r\n\r\nOK\r\n')
                elif command.upper().startswith(b'AT+CMGD='):
                    inbox.pop(int(command[8:]), None)
                    os.write(modem, b'\r\nOK\r\n')
                elif command:
                    os.write(modem, b'\r\nOK\r\n' if command.upper().startswith(b'AT') else b'\r\nERROR\r\n')

if __name__ == '__main__':
    main()
