#!/usr/bin/env python3
"""Stand-in for the restaurant's merchant API, for runs and tests of the app on this machine.

Serves https://<host>:<port>/api/merchant/... with the calls that ApiClient and AppUpdater make,
over state held in memory and loaded at start from merchant_data.json beside this file. Seed
orders are placed on the day the stand-in starts. Two calls outside the API let a run act as the
outside world: POST /stub/orders (a customer places an order) and POST /stub/config (the
restaurant changes manual_accept, accept_seconds, opening_hours or latest_app).

  python3 stubs/merchant_api.py [--port 0] [--data FILE]

Prints "listening on PORT" once it serves; the certificate (cert.pem) names 127.0.0.1 and
localhost, and truststore.p12 (password changeit) holds it for the JVM.
"""
import argparse
import datetime
import json
import os
import secrets
import ssl
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
CARD_METHODS = ("sumup", "card", "trustpay")
STATUSES = ("pending", "confirmed", "preparing", "ready", "out_for_delivery", "delivered", "cancelled")


class Store:
    """The restaurant's state: its settings, menu, orders and the live device tokens."""

    def __init__(self, data):
        self.lock = threading.Lock()
        self.restaurant = data["restaurant"]
        self.config = data["config"]
        self.items = {i["id"]: i for i in data["items"]}
        self.option_sets = {s["id"]: s for s in data["option_sets"]}
        self.tokens = set()
        self.orders = []
        now = datetime.datetime.now()
        midnight = now.replace(hour=0, minute=0, second=0, microsecond=0)
        for seed in data["orders"]:
            placed = max(midnight, now - datetime.timedelta(minutes=seed.get("minutes_ago", 0)))
            self.place(seed, placed, awaiting=False)

    # ---- orders ----------------------------------------------------------

    def place(self, req, placed=None, awaiting=None):
        placed = placed or datetime.datetime.now()
        lines = []
        for line in req["items"]:
            item = self.items[line["item_id"]]
            qty = int(line.get("quantity", 1))
            options = [dict(option_name=o["option_name"], option_set_name=o["option_set_name"],
                            price_adjustment=float(o.get("price_adjustment", 0)))
                       for o in line.get("options", [])]
            unit = item["price"] + sum(o["price_adjustment"] for o in options)
            lines.append(dict(id=len(lines) + 1, item_name=item["name"], quantity=qty,
                              unit_price=round(unit, 2), total_price=round(unit * qty, 2),
                              notes=line.get("notes", ""), options=options,
                              category_name=item["category_name"]))
        delivery = req.get("service_type", "collection") == "delivery"
        subtotal = round(sum(l["total_price"] for l in lines), 2)
        fee = self.restaurant["delivery_fee"] if delivery else 0.0
        discount = float(req.get("discount_amount", 0))
        method = req.get("payment_method", "cash")
        oid = max((o["id"] for o in self.orders), default=0) + 1
        if awaiting is None:
            awaiting = bool(self.config.get("manual_accept"))
        order = dict(
            id=oid, order_number=str(1000 + oid), customer_name=req.get("customer_name", ""),
            customer_phone=req.get("customer_phone", ""), customer_email=req.get("customer_email", ""),
            service_type="delivery" if delivery else "collection",
            status=req.get("status", "pending"), payment_method=method,
            payment_status="paid" if method in CARD_METHODS + ("voucher",) else "pending",
            subtotal=subtotal, delivery_fee=fee, discount_amount=discount,
            discount_code=req.get("discount_code", ""),
            loyalty_points_redeemed=int(req.get("loyalty_points_redeemed", 0)),
            total=round(subtotal + fee - discount, 2), notes=req.get("notes", ""),
            delivery_address=req.get("delivery_address", "") if delivery else "",
            scheduled_time=req.get("scheduled_time", ""),
            created_at=placed.strftime("%Y-%m-%d %H:%M:%S"), items=lines,
            reject_reason="", refund_status="", refund_note="",
            accept_deadline=time.time() + self.config["accept_seconds"] if awaiting else None)
        self.orders.append(order)
        return order

    def expire(self):
        """An order not accepted within its window is cancelled."""
        for o in self.orders:
            if o["accept_deadline"] is not None and time.time() >= o["accept_deadline"]:
                self.reject(o, "Not accepted in time")

    def reject(self, o, reason):
        o.update(status="cancelled", reject_reason=reason, accept_deadline=None)
        if o["payment_method"] in CARD_METHODS and o["payment_status"] == "paid":
            o.update(refund_status="refunded", refund_note="Card payment refunded")

    @staticmethod
    def view(o):
        out = {k: v for k, v in o.items() if k != "accept_deadline"}
        waiting = o["accept_deadline"] is not None
        out["needs_accept"] = waiting
        out["accept_seconds_left"] = max(0, int(o["accept_deadline"] - time.time())) if waiting else None
        return out

    def set_status(self, body):
        o = next((o for o in self.orders if o["id"] == int(body.get("order_id", 0))), None)
        status = body.get("status", "")
        if o is None:
            return dict(success=False, error="Order not found")
        if status not in STATUSES:
            return dict(success=False, error="Unknown status")
        if o["status"] == "cancelled":
            return dict(success=False, error="This order was cancelled")
        if status == "cancelled":
            self.reject(o, body.get("reason", ""))
            return dict(success=True, message="Order rejected")
        message = "Order accepted" if o["accept_deadline"] is not None else "Status updated"
        o.update(status=status, accept_deadline=None)
        return dict(success=True, message=message)

    def summary(self, date):
        day = [o for o in self.orders if o["created_at"].startswith(date)]
        done = [o for o in day if o["status"] != "cancelled"]
        cancelled = [o for o in day if o["status"] == "cancelled"]
        total = round(sum(o["total"] for o in done), 2)

        def service(kind):
            of = [o for o in done if o["service_type"] == kind]
            return dict(count=len(of), total=round(sum(o["total"] for o in of), 2))

        payments, items = {}, {}
        for o in done:
            p = payments.setdefault(o["payment_method"], [0, 0.0])
            p[0] += 1
            p[1] += o["total"]
            for line in o["items"]:
                i = items.setdefault(line["item_name"], [0, 0.0])
                i[0] += line["quantity"]
                i[1] += line["total_price"]
        times = sorted(o["created_at"][11:16] for o in done)
        return dict(
            date=date, orders=len(done), total=total,
            average=round(total / len(done), 2) if done else 0.0,
            delivery_fees=round(sum(o["delivery_fee"] for o in done), 2),
            discounts=round(sum(o["discount_amount"] for o in done), 2),
            vouchers=round(sum(o["total"] for o in done if o["payment_method"] == "voucher"), 2),
            points=sum(o["loyalty_points_redeemed"] for o in done),
            first_order=times[0] if times else "", last_order=times[-1] if times else "",
            delivery=service("delivery"), collection=service("collection"),
            payments=[dict(method=m, count=c, total=round(t, 2)) for m, (c, t) in sorted(payments.items())],
            cancelled=dict(count=len(cancelled), total=round(sum(o["total"] for o in cancelled), 2),
                           refunded=round(sum(o["total"] for o in cancelled if o["refund_status"] == "refunded"), 2),
                           refund_failed=sum(1 for o in cancelled if o["refund_status"] == "failed")),
            items=[dict(name=n, qty=q, total=round(t, 2))
                   for n, (q, t) in sorted(items.items(), key=lambda kv: -kv[1][0])])

    # ---- settings --------------------------------------------------------

    def is_open(self):
        now = datetime.datetime.now().strftime("%H:%M")
        return any(start <= now < end for start, end in self.config["opening_hours"])

    def settings(self):
        r = self.restaurant
        return dict(site_name=r["name"], address=r["address"], phone=r["phone"],
                    service_closed="1" if r["service_closed"] else "0", is_open=self.is_open())


class Handler(BaseHTTPRequestHandler):
    store = None  # set in main
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    def reply(self, code, obj):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        return json.loads(raw) if raw.strip() else {}

    def authorised(self):
        auth = self.headers.get("Authorization", "")
        return auth.startswith("Bearer ") and auth[7:] in self.store.tokens

    def do_GET(self):
        self.handle_call("GET")

    def do_POST(self):
        self.handle_call("POST")

    def handle_call(self, method):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        body = self.body() if method == "POST" else {}
        s = self.store
        with s.lock:
            s.expire()
            if url.path.startswith("/stub/"):
                return self.stub(url.path, body)
            if url.path.startswith("/downloads/"):
                return self.download(url.path)
            if not url.path.startswith("/api/merchant/"):
                return self.reply(404, dict(success=False, error="Not found"))
            call = url.path[len("/api/merchant/"):]
            if call == "login.php" and method == "POST":
                r = s.restaurant
                if body.get("username") != r["username"] or body.get("password") != r["password"]:
                    return self.reply(401, dict(success=False, error="Wrong username or password"))
                token = secrets.token_hex(24)
                s.tokens.add(token)
                return self.reply(200, dict(success=True, token=token, restaurant=dict(
                    name=r["name"], address=r["address"], phone=r["phone"])))
            if not self.authorised():
                return self.reply(401, dict(success=False, error="Unauthorised"))
            handler = getattr(self, method.lower() + "_" + call.replace(".php", ""), None)
            if handler is None:
                return self.reply(404, dict(success=False, error="Not found"))
            return handler(query, body)

    # ---- the merchant API ------------------------------------------------

    def post_logout(self, query, body):
        self.store.tokens.discard(self.headers["Authorization"][7:])
        self.reply(200, dict(success=True))

    def get_orders(self, query, body):
        s = self.store
        if "id" in query:
            o = next((o for o in s.orders if str(o["id"]) == query["id"]), None)
            if o is None:
                return self.reply(404, dict(success=False, error="Order not found"))
            return self.reply(200, dict(order=s.view(o)))
        today = datetime.date.today().isoformat()
        orders = [o for o in s.orders if query.get("today", "1") != "1" or o["created_at"].startswith(today)]
        orders.sort(key=lambda o: o["created_at"], reverse=True)
        self.reply(200, dict(orders=[s.view(o) for o in orders],
                             manual_accept=bool(s.config.get("manual_accept"))))

    def post_orders(self, query, body):
        self.reply(200, self.store.set_status(body))

    def get_day_summary(self, query, body):
        date = query.get("date", datetime.date.today().isoformat())
        self.reply(200, dict(summary=self.store.summary(date)))

    def get_items(self, query, body):
        s = self.store
        self.reply(200, dict(items=list(s.items.values()), option_sets=list(s.option_sets.values())))

    def post_items(self, query, body):
        s = self.store
        if "item_id" in body:
            item = s.items.get(int(body["item_id"]))
            if item is None:
                return self.reply(200, dict(success=False, error="Item not found"))
            for key in ("is_available", "available_delivery", "available_collection"):
                if key in body:
                    item[key] = 1 if int(body[key]) else 0
            return self.reply(200, dict(success=True))
        option_set = s.option_sets.get(int(body.get("option_set_id", 0)))
        if option_set is None:
            return self.reply(200, dict(success=False, error="Option set not found"))
        option_set["is_available"] = 1 if int(body.get("is_available", 1)) else 0
        self.reply(200, dict(success=True))

    def get_settings(self, query, body):
        self.reply(200, self.store.settings())

    def post_settings(self, query, body):
        if body.get("key") != "service_closed":
            return self.reply(200, dict(success=False, error="Unknown setting"))
        self.store.restaurant["service_closed"] = str(body.get("value")) == "1"
        self.reply(200, dict(success=True))

    def get_app_update(self, query, body):
        app = self.store.config["latest_app"]
        host = self.headers.get("Host", "127.0.0.1")
        self.reply(200, dict(version_code=app["version_code"], version_name=app["version_name"],
                             url="https://%s/downloads/getprint-%s.apk" % (host, app["version_name"])))

    def download(self, path):
        app = self.store.config["latest_app"]
        if path != "/downloads/getprint-%s.apk" % app["version_name"]:
            return self.reply(404, dict(success=False, error="Not found"))
        # The package's bytes: what a build of that version would be is out of reach here.
        data = ("GetPrint %s (%d)\n" % (app["version_name"], app["version_code"])).encode() * app["size_lines"]
        self.send_response(200)
        self.send_header("Content-Type", "application/vnd.android.package-archive")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    # ---- the outside world -----------------------------------------------

    def stub(self, path, body):
        if path == "/stub/orders":
            return self.reply(200, dict(success=True, order=self.store.view(self.store.place(body))))
        if path == "/stub/config":
            self.store.config.update(body)
            return self.reply(200, dict(success=True))
        self.reply(404, dict(success=False, error="Not found"))


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8443)
    ap.add_argument("--data", default=os.path.join(HERE, "merchant_data.json"))
    args = ap.parse_args()
    with open(args.data) as f:
        Handler.store = Store(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem"))
    server.socket = ctx.wrap_socket(server.socket, server_side=True)
    print("listening on %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
