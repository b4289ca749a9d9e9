#!/usr/bin/env python3
"""Stand-in for the app's API server: a small local replacement used for
development and tests of com.mivavel.appclient.

All state lives in memory, loaded from seed.json next to this script at start
(changes are lost on exit). API endpoints are POST with a JSON body and answer
JSON with `status_code` (4 ok, 8 internal error, 12 rejected data, 13 not
found, 3 bad/unknown token). Static files (and uploaded pictures) are served by
GET /files/<name>; URLs to them are built from the request's Host header.

Usage: python3 stubs/server/server.py [--port 8443]   (binds 127.0.0.1, plain HTTP)
Python 3 standard library only.
"""
import argparse
import json
import mimetypes
import os
import threading
import time
import uuid
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
FILES_DIR = os.path.join(HERE, "files")
with open(os.path.join(HERE, "seed.json"), encoding="utf-8") as _f:
    DB = json.load(_f)
UPLOADS = {}  # file name -> (bytes, content type)
LOCK = threading.RLock()
OK, ERR, REJECTED, NOT_FOUND, BAD_TOKEN = 4, 8, 12, 13, 3
ROUTES = {}


def route(path, needs_token=True):
    def deco(fn):
        ROUTES[path] = (fn, needs_token)
        return fn
    return deco


def now():
    return int(time.time())


def to_int(value):
    try:
        return int(value)
    except (TypeError, ValueError):
        return None


def find(items, **match):
    return next((i for i in items if all(i.get(k) == v for k, v in match.items())), None)


def user_by_token(token):
    return find(DB["users"], token=token) if isinstance(token, str) and token else None


def content(kind, cid):
    return find(DB["animes" if kind == "anime" else "mangas"], id=to_int(cid))


def content_ref(body):
    """(kind, id) of the anime/manga a request refers to."""
    if body.get("manga") or ("mangaid" in body and "animeid" not in body):
        return "manga", to_int(body.get("mangaid"))
    return "anime", to_int(body.get("animeid"))


def is_banned(user):
    return bool(user["banned"]) and (not user.get("ban_until") or user["ban_until"] > now())


class Api:
    """Endpoint logic for one request; `url()` expands relative file paths."""

    def __init__(self, host, headers):
        self.host, self.headers = host, headers

    def url(self, rel):
        return None if not rel else "http://%s%s" % (self.host, rel)

    def manga_json(self, m):
        return {"id": m["id"], "name": m["name"], "url": m["url"], "source_url": m["source_url"],
                "cover": self.url(m["cover"]), "author": m["author"], "source": m["source"]}

    def comment_json(self, c, me, with_reply=True):
        u = find(DB["users"], id=c["user_id"]) or {}
        reply = None
        replies = sorted((r for r in DB["comments"] if r["reply_to"] == c["id"]),
                         key=lambda r: (r["timestamp"], r["id"]))
        if with_reply and replies:
            ru = find(DB["users"], id=replies[0]["user_id"]) or {}
            reply = {"comment_text": replies[0]["text"], "user_picture": self.url(ru.get("picture"))}
        return {"comment_id": c["id"], "user_uuid": u.get("uuid"), "user_name": u.get("name"),
                "user_picture": self.url(u.get("picture")), "user_supporter": bool(u.get("supporter")),
                "user_moderator": bool(u.get("moderator")), "comment_text": c["text"],
                "comment_edited": bool(c["edited"]), "comment_liked": me["id"] in c["likes"],
                "comment_likes": len(c["likes"]), "comment_timestamp": c["timestamp"],
                "comment_content_id": c["content_id"], "comment_reply": reply}


@route("/checkupdate/", needs_token=False)
def checkupdate(api, body, me):
    return dict(status_code=OK, **DB["update"])


@route("/tokenlogin/", needs_token=False)
def tokenlogin(api, body, me):
    me = user_by_token(body.get("token"))
    if not me:
        return {"status_code": BAD_TOKEN}
    if is_banned(me):
        return {"status_code": OK, "user_isbanned": 1, "user_ban_until_timestamp": me["ban_until"],
                "user_ban_reason_text": me["ban_reason"], "user_ban_contest_url": me["ban_contest_url"]}
    return {"status_code": OK, "user_isbanned": 0, "uuid": me["uuid"], "user_email": me["email"],
            "user_profile_picture": api.url(me["picture"]), "user_name": me["name"]}


@route("/login/", needs_token=False)
def login(api, body, me):
    email = str(body.get("email") or "").strip().lower()
    user = next((u for u in DB["users"] if u["email"].lower() == email), None)
    if not user:
        return {"status_code": NOT_FOUND}
    if body.get("password") != user["password"]:
        return {"status_code": REJECTED}
    return {"status_code": OK, "token": user["token"], "uuid": user["uuid"], "user_name": user["name"]}


@route("/commentsaction/")
def commentsaction(api, body, me):
    action, comments = body.get("action"), DB["comments"]
    if action == "query":
        kind, cid = content_ref(body)
        if not content(kind, cid):
            return {"status_code": NOT_FOUND}
        top = [c for c in comments if c["content_type"] == kind and c["content_id"] == cid and c["reply_to"] is None]
        top.sort(key=lambda c: (c["timestamp"], c["id"]), reverse=True)
        return {"status_code": OK, "server_timestamp": now(), "comments": [api.comment_json(c, me) for c in top]}
    if action == "queryreplies":
        parent = find(comments, id=to_int(body.get("comment_id")))
        if not parent:
            return {"status_code": NOT_FOUND}
        replies = sorted((c for c in comments if c["reply_to"] == parent["id"]), key=lambda c: (c["timestamp"], c["id"]))
        return {"status_code": OK, "server_timestamp": now(),
                "comments": [api.comment_json(c, me, with_reply=False) for c in replies]}
    if action == "add":
        text = body.get("comment_text_raw")
        if not isinstance(text, str) or not text.strip():
            return {"status_code": REJECTED}
        reply_to = to_int(body.get("comment_reply_to"))
        if reply_to is not None and reply_to > 0:
            parent = find(comments, id=reply_to)
            if not parent:
                return {"status_code": NOT_FOUND}
            if parent["reply_to"] is not None:  # replies are one level deep: attach to the top comment
                parent = find(comments, id=parent["reply_to"]) or parent
            kind, cid, reply_to = parent["content_type"], parent["content_id"], parent["id"]
        else:
            kind, cid = content_ref(body)
            reply_to = None
            if not content(kind, cid):
                return {"status_code": NOT_FOUND}
        new_id = max((c["id"] for c in comments), default=0) + 1
        comments.append({"id": new_id, "content_type": kind, "content_id": cid, "user_id": me["id"],
                         "text": text.strip(), "timestamp": now(), "edited": False, "likes": [],
                         "reply_to": reply_to})
        return {"status_code": OK, "comment_id": new_id}
    if action == "remove":
        target = find(comments, id=to_int(body.get("comment_id")))
        if not target:
            return {"status_code": NOT_FOUND}
        if target["user_id"] != me["id"]:
            return {"status_code": REJECTED}
        doomed = {target["id"]}
        while True:
            more = {c["id"] for c in comments if c["reply_to"] in doomed} - doomed
            if not more:
                break
            doomed |= more
        comments[:] = [c for c in comments if c["id"] not in doomed]
        return {"status_code": OK}
    if action == "likeaction":
        target = find(comments, id=to_int(body.get("comment_target_id_raw")))
        if not target:
            return {"status_code": NOT_FOUND}
        if me["id"] in target["likes"]:
            target["likes"].remove(me["id"])
        else:
            target["likes"].append(me["id"])
        return {"status_code": OK, "liked": me["id"] in target["likes"]}
    return {"status_code": REJECTED}


@route("/favoritesaction/")
def favoritesaction(api, body, me):
    if body.get("action") != "remove":
        return {"status_code": REJECTED}
    kind = body.get("type") if body.get("type") in ("anime", "manga") else content_ref(body)[0]
    cid = to_int(body.get("mangaid" if kind == "manga" else "animeid"))
    favs = DB["favourites"].setdefault(str(me["id"]), [])
    entry = find(favs, type=kind, id=cid)
    if not entry:
        return {"status_code": NOT_FOUND}
    favs.remove(entry)
    return {"status_code": OK}


@route("/favoritesquery/")
def favoritesquery(api, body, me):
    user = find(DB["users"], uuid=body.get("uuid"))
    if not user:
        return {"status_code": NOT_FOUND}
    items = []
    for fav in DB["favourites"].get(str(user["id"]), []):
        c = content(fav["type"], fav["id"])
        if c:
            items.append({"id": c["id"], "name": c["name"], "image": api.url(c["cover"]),
                          "episodes": len(c.get("episodes", [])), "date": c.get("date"), "type": fav["type"]})
    return {"status_code": OK, "list": items}


@route("/friend/query/", needs_token=False)
def friend_query(api, body, me):
    user = find(DB["users"], id=to_int(body.get("id")))
    if not user_by_token(body.get("token")) or not user:
        return {"status": False}
    if body.get("following"):
        ids = [b for a, b in DB["follows"] if a == user["id"]]
    else:
        ids = [a for a, b in DB["follows"] if b == user["id"]]
    friends = [find(DB["users"], id=i) for i in ids]
    return {"status": True, "friends": [{"id": f["id"], "uuid": f["uuid"], "username": f["name"],
                                         "picture": api.url(f["picture"]), "bio": f["bio"] or None}
                                        for f in friends if f]}


@route("/manga/query/")
def manga_query(api, body, me):
    m = content("manga", body.get("id"))
    return {"status_code": OK, "details": api.manga_json(m)} if m else {"status_code": NOT_FOUND}


@route("/manga/feed/", needs_token=False)
def manga_feed(api, body, me):
    if api.headers.get("Authorization") != "Bearer " + DB["update"]["basic_token"]:
        return {"status_code": BAD_TOKEN}
    data = [{"title": s["title"], "mangas": [api.manga_json(m) for m in map(lambda i: content("manga", i), s["mangas"]) if m]}
            for s in DB["feed"]["sections"]]
    return {"status_code": OK, "data": data}


@route("/updatedata/")
def updatedata(api, body, me):
    name, bio = body.get("name"), body.get("bio")
    name = name.strip() if isinstance(name, str) else ""
    bio = bio.strip() if isinstance(bio, str) else ""
    check_name, check_bio = 0 < len(name) <= 32, 0 < len(bio) <= 160
    if not (check_name and check_bio):
        return {"status_code": REJECTED, "checkName": check_name, "checkBio": check_bio}
    me["name"], me["bio"] = name, bio
    return {"status_code": OK}


@route("/search/")
def search(api, body, me):
    query = body.get("query")
    if not isinstance(query, str) or not query.strip():
        return {"status_code": REJECTED}
    q = query.strip().lower()
    results = []
    for kind, items in (("anime", DB["animes"]), ("manga", DB["mangas"])):
        results += [{"id": c["id"], "name": c["name"], "date": c.get("date") or "",
                     "episodes": len(c.get("episodes", [])), "cover": api.url(c["cover"]), "type": kind}
                    for c in items if q in c["name"].lower()]
    return {"status_code": OK, "results": results}


@route("/userquery/")
def userquery(api, body, me):
    user = find(DB["users"], uuid=body.get("uuid"))
    if not user:
        return {"status_code": NOT_FOUND}
    return {"status_code": OK, "id": user["id"], "uuid": user["uuid"], "name": user["name"],
            "bio": user["bio"] or None, "picture": api.url(user["picture"]),
            "followers": sum(1 for a, b in DB["follows"] if b == user["id"]),
            "following": sum(1 for a, b in DB["follows"] if a == user["id"])}


@route("/anime/query/")
def anime_query(api, body, me):
    a = content("anime", body.get("id"))
    if not a:
        return {"status_code": NOT_FOUND}
    return {"status_code": OK, "id": a["id"], "name": a["name"], "cover": api.url(a["cover"]),
            "episodes": [{"number": e["number"], "title": e["title"], "url": api.url(e["file"])}
                         for e in a["episodes"]]}


def parse_multipart(content_type, raw):
    """{field name: (bytes, filename, content type)} of a multipart/form-data body."""
    msg = BytesParser(policy=HTTP).parsebytes(b"Content-Type: " + content_type.encode("latin-1") + b"\r\n\r\n" + raw)
    fields = {}
    if msg.is_multipart():
        for part in msg.iter_parts():
            name = part.get_param("name", header="content-disposition")
            if name:
                fields[name] = (part.get_payload(decode=True) or b"", part.get_filename(), part.get_content_type())
    return fields


def upload(api, content_type, raw):
    fields = parse_multipart(content_type or "", raw)
    token = fields.get("token", (b"",))[0].decode("utf-8", "replace").strip()
    me = user_by_token(token)
    if not me:
        return 401, {"status_code": BAD_TOKEN}
    if not me["email_verified"]:
        return 403, {"status_code": REJECTED}
    if "image" not in fields or not fields["image"][0]:
        return 200, {"status_code": REJECTED}
    data, filename, ctype = fields["image"]
    ext = os.path.splitext(filename or "")[1].lower() or mimetypes.guess_extension(ctype) or ".png"
    if ctype in ("", "application/octet-stream", "text/plain"):
        ctype = mimetypes.guess_type("x" + ext)[0] or "application/octet-stream"
    name = "upload_%d_%s%s" % (me["id"], uuid.uuid4().hex[:10], ext)
    UPLOADS[name] = (data, ctype)
    me["picture"] = "/files/" + name
    return 200, {"image": api.url(me["picture"])}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, data, ctype):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_json(self, code, obj):
        self.send(code, json.dumps(obj, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def do_GET(self):
        path = self.path.split("?", 1)[0]
        name = path[len("/files/"):] if path.startswith("/files/") else ""
        with LOCK:
            stored = UPLOADS.get(name)
        if stored:
            return self.send(200, stored[0], stored[1])
        full = os.path.join(FILES_DIR, name)
        if not name or "/" in name or name.startswith(".") or not os.path.isfile(full):
            return self.send_json(404, {"status_code": NOT_FOUND})
        ctype = "application/x-subrip" if name.endswith(".srt") else mimetypes.guess_type(name)[0]
        with open(full, "rb") as f:
            self.send(200, f.read(), ctype or "application/octet-stream")

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        api = Api(self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_address[1], self.headers)
        path = self.path.split("?", 1)[0]
        try:
            with LOCK:
                if path == "/upload/":
                    return self.send_json(*upload(api, self.headers.get("Content-Type"), raw))
                if path not in ROUTES:
                    return self.send_json(404, {"status_code": NOT_FOUND})
                fn, needs_token = ROUTES[path]
                try:
                    body = json.loads(raw.decode("utf-8") or "{}")
                except ValueError:
                    body = None
                if not isinstance(body, dict):
                    return self.send_json(200, {"status_code": REJECTED})
                me = user_by_token(body.get("token")) if needs_token else None
                if needs_token and not me:
                    return self.send_json(200, {"status_code": BAD_TOKEN})
                result = fn(api, body, me)
        except Exception as exc:  # keep serving; report as internal error
            self.log_error("internal error on %s: %r", path, exc)
            result = {"status_code": ERR}
        self.send_json(200, result)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the app's API server")
    parser.add_argument("--port", type=int, default=8443)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("Stub API server listening on http://127.0.0.1:%d" % args.port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
