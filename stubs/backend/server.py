#!/usr/bin/env python3
"""Stands in for the app's own backend (the PHP scripts under appscripts/ that Utils.URL_* name) and for
the outside hosts the app calls: Google Directions and Static Maps, the card charge script (pay.php,
charged against a wallet here), the terms/privacy/help/blog pages, the transactions page and images.
Billing is not rebuilt: a wallet deposit (fintech/addFunds.php) is always answered unpaid and credits nothing.

Data: seed.json (places, menus, items, customisation groups and options, tables/rooms by QR token),
kept in memory; what the app sends changes it and later answers show it.

The restaurant's staff side is not rebuilt. This server takes the staff's routine next step itself,
after --delay seconds (default 0): an order placed is confirmed (state 1 -> 2), a bill asked for is
ready (3 -> 4), a pre-order or delivery placed is accepted with a time. The staff's other steps are
plain GET requests on paths of its own:
  /staff/state?user_id=U&state=1..6         set a table session's state (5/6: checkout allowed)
  /staff/propose?order_nr=P&arrival_time=M&type=0|1|2   propose a change to a pre-order
  /staff/takeaway_ready?order_nr=P          a takeaway pre-order is ready
  /staff/delivery?order_nr=D&b_seen=1&m=M   a delivery's state (m=0: delivered; no m: no time yet)
  /staff/data                               the whole kept state, as JSON
  /staff/place?cp_id=C&cp_lat=&images=      a place's owner edits its texts (images: comma list, may be empty)
  /staff/reset                              back to the seed (tests start each case from it)
Usage: python3 server.py [port] [--delay SECONDS]; listens on 127.0.0.1 only; stops on GET /shutdown,
SIGTERM/SIGINT, or when its parent process goes.
"""
import html, json, math, os, signal, struct, sys, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qsl

SEED = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'seed.json'), encoding='utf-8'))
PLACES = {p['cp_id']: p for p in SEED['places']}
MENUS, ITEMS, GROUPS, TABLES = {}, {}, {}, {}
for p in SEED['places']:
    for t in p['tables']:
        TABLES[t['tkn']] = dict(t, cp_id=p['cp_id'])
    for m in p['menus']:
        MENUS[m['menu_id']] = dict(m, cp_id=p['cp_id'])
        for it in m['items']:
            ITEMS[it['it_id']] = dict(it, menu_id=m['menu_id'], modes=it.get('modes', m['modes']))
            for g in it.get('groups', []):
                GROUPS[g['cst_id']] = g
FEES = SEED['fees']
USERS, ORDERS, SESSIONS = {}, {}, {}   # imei -> user, order_nr -> order, user_id -> table session
RATINGS, REQUESTS, PAYMENTS, PENDING = [], [], [], []
EDITED = {}  # cp_id -> the place as the seed had it, before /staff/place
COUNTER = [1000]
LOCK = threading.Lock()
DELAY = 0.0


def later(action):  # the staff's routine step, run after DELAY seconds (checked on every request)
    PENDING.append((time.time() + DELAY, action))


def tick():
    now = time.time()
    for due in [d for d in PENDING if d[0] <= now]:
        PENDING.remove(due)
        due[1]()


def new_nr(prefix):
    COUNTER[0] += 1
    return prefix + str(COUNTER[0])


def user_by_id(uid):
    return next((u for u in USERS.values() if u['user_id'] == uid), None)


def left(order):  # minutes and seconds until the order's ready time, as integer strings
    rest = max(0, int(order['ready'] - time.time())) if order.get('ready') else 0
    return {'m': str(rest // 60), 's': str(rest % 60)}


def img(base, path):
    return base + 'img/' + path


def place_info(p, base):
    hour = time.localtime().tm_hour
    out = {k: v for k, v in p.items() if isinstance(v, str) and k not in ('logo', 'prep', 'delivery_minutes')}
    out.update(cp_logo_url=img(base, p['logo']), imagesArray=[{'img_url': img(base, i)} for i in p['images']],
               open='1' if int(p['timeFrom']) <= hour < int(p['timeTill']) else '0', deliveryAmount=p['deliveryFees'])
    return out


def item_info(it, base):
    out = {k: it[k] for k in ('it_id', 'menu_id', 'it_name', 'it_desc', 'it_price', 'vat_percentage')}
    out.update(img_url=img(base, 'items/%s.png' % it['it_id']), it_customizable='1' if it.get('groups') else '0')
    return out


def lines_of(order, uid=None):
    return [{k: v for k, v in l.items() if k not in ('user_id', 'round')} for l in order['lines'] if uid is None or l['user_id'] == uid]


def parse_lines(text, uid):
    lines = []
    for l in json.loads(text or '{}').get('data', []):
        l = {k: str(v) for k, v in l.items() if k != 'separator'}
        l['it_quantity'] = str(int(float(l.get('it_quantity') or '1')))
        l['user_id'] = uid
        lines.append(l)
    return lines


def close_session(uid, paid_by):
    sess = SESSIONS.pop(uid, None)
    if not sess:
        return False
    order = ORDERS.get(sess['order_nr'], {})
    order.setdefault('paid', []).append({'user_id': uid, 'method': paid_by})
    if sess.get('grp') == '1':  # one paid the whole table
        for other in [k for k, s in SESSIONS.items() if s['order_nr'] == sess['order_nr']]:
            del SESSIONS[other]
    if not any(s['order_nr'] == sess['order_nr'] for s in SESSIONS.values()):
        order['status'] = 'closed'
    return True


def confirm(uid):
    sess = SESSIONS.get(uid)
    if sess and sess['state'] == '1':
        sess['state'] = '2'
        ORDERS[sess['order_nr']]['ready'] = time.time() + 60 * int(PLACES[sess['cp_id']]['prep'])


def bill_ready(uid):
    sess = SESSIONS.get(uid)
    if sess and sess['state'] == '3':
        sess['state'] = '4'


def accept(order, minutes):
    order['b_seen'] = '1'
    order['ready'] = time.time() + 60 * minutes


def user_order(uid, kind, statuses):
    return next((o for o in reversed(list(ORDERS.values())) if o['kind'] == kind and o.get('user_id') == uid and o['status'] in statuses), None)


def preorder_flag(uid):
    o = user_order(uid, 'P', ('active', 'proposal', 'ready'))
    return {'active': '1', 'proposal': '2', 'ready': '3'}[o['status']] if o else '0'


def delivery_active(o):
    return o['status'] == 'active' and not (o['b_seen'] == '1' and left(o) == {'m': '0', 's': '0'})


R = {}


def route(name):
    def register(f):
        R[name] = f
        return f
    return register


@route('/appscripts/sendImei.php')
def send_imei(q, base):
    imei = q.get('uniqueid', '')
    if not imei:
        return {'response': '0'}
    u = USERS.setdefault(imei, {'user_id': str(len(USERS) + 1), 'uniqueid': imei, 'balance': float(SEED['wallet']), 'blocked': '0'})
    u['token'] = q.get('token', '')
    return {'response': '1', 'data': [{'user_id': u['user_id'], 'AaIZAA10OlI1lI': u['blocked']}]}


@route('/appscripts/checkSession.php')
def check_session(q, base):
    u = USERS.get(q.get('uniqueid', ''))
    uid = u['user_id'] if u else None
    sess = SESSIONS.get(uid)
    active = bool(sess) and sess['state'] != '0'
    delivery = user_order(uid, 'D', ('active',))
    flags = {'session': '1' if active else '0', 'pre_order_session': preorder_flag(uid),
             'delivery_session': '1' if delivery and delivery_active(delivery) else '0'}
    top = '0' if not active else ('1' if sess['state'] == '1' else '2')
    return {'response': '1', 'session': top, 'data': [flags]}


@route('/appscripts/getOrderUniqueId.php')
def get_order_uniqueid(q, base):
    table, uid, pre = TABLES.get(q.get('tkn', '')), q.get('user_id', ''), q.get('preorder', '')
    if not table:
        return {'response': '0', 'data': []}
    kind = 'R' if table.get('room') else 'T'
    answer = dict(FEES, response='1')
    if pre:
        order = ORDERS.get(pre)
        if not order or order['kind'] != 'P' or order['status'] not in ('active', 'ready'):
            answer['pre_response'] = '0'
        elif order['cp_id'] != table['cp_id']:
            answer['pre_response'] = '1'
        else:
            order.update(status='seated', tkn=table['tkn'])
            SESSIONS[uid] = {'order_nr': pre, 'tkn': table['tkn'], 'cp_id': table['cp_id'], 'state': '5' if order['cash'] == '0' else '2'}
            answer['pre_response'] = '2'
        nr = pre
    else:
        sess = SESSIONS.get(uid)
        if not sess or sess['tkn'] != table['tkn']:
            close_session(uid, 'left')  # a user moving to another table leaves the former one
            order = next((o for o in ORDERS.values() if o['kind'] == kind and o.get('tkn') == table['tkn'] and o['status'] == 'open'), None)
            if not order:
                order = {'order_nr': new_nr(kind), 'kind': kind, 'cp_id': table['cp_id'], 'tkn': table['tkn'], 'lines': [], 'status': 'open'}
                ORDERS[order['order_nr']] = order
            sess = SESSIONS[uid] = {'order_nr': order['order_nr'], 'tkn': table['tkn'], 'cp_id': table['cp_id'], 'state': '0'}
        nr = sess['order_nr']
    answer['data'] = [{'t_order_nr': nr if kind == 'T' else '0', 'r_order_nr': nr if kind == 'R' else '0', 'cp_id': table['cp_id']}]
    return answer


def mode_of(q):  # getMenu.php is asked without inPlace, so a pre-order's items are one list, eaten in or taken away
    if q.get('delivery') == '1':
        return 'd'
    if q.get('preorder') == '1':
        return 'p'
    return 's'


@route('/appscripts/getMenu.php')
def get_menu(q, base):
    p = PLACES.get(q.get('cp_id', ''))
    if not p:
        return {'data': []}
    mode = mode_of(q)
    menus = [m for m in p['menus'] if any(mode in ITEMS[it['it_id']]['modes'] for it in m['items'])]
    return {'cp_currency': p['cp_currency'], 'data': [{'menu_id': m['menu_id'], 'menu_name': m['menu_name']} for m in menus]}


@route('/appscripts/getItems.php')
def get_items(q, base):
    mode = mode_of(q)
    return {'data': [item_info(it, base) for it in ITEMS.values() if it['menu_id'] == q.get('menu_id') and mode in it['modes']]}


@route('/appscripts/getCustomizable.php')
def get_customizable(q, base):
    it = ITEMS.get(q.get('it_id', ''), {})
    return {'data': [{k: g[k] for k in ('cst_id', 'cst_name', 'multi_select')} for g in it.get('groups', [])]}


@route('/appscripts/getCustomOptions.php')
def get_custom_options(q, base):
    g = GROUPS.get(q.get('cst_id', ''), {'options': []})
    return {'data': [{'co_id': o[0], 'cst_id': g['cst_id'], 'co_name': o[1], 'cst_price': o[2]} for o in g['options']]}


@route('/appscripts/sendOrder.php')
def send_order(q, base):
    uid, order = q.get('user_id', ''), ORDERS.get(q.get('order_nr', ''))
    if not order or order['kind'] not in 'TR' or order['status'] != 'open' or order['cp_id'] != q.get('cp_id'):
        return {'response': '0'}
    sess = SESSIONS.setdefault(uid, {'order_nr': order['order_nr'], 'tkn': order['tkn'], 'cp_id': order['cp_id'], 'state': '0'})
    lines = parse_lines(q.get('user_order_array'), uid)
    rnd = 1 + max([l['round'] for l in order['lines']] or [0])
    order['lines'] += [dict(l, round=rnd) for l in lines]
    sess['state'] = '1'
    later(lambda: confirm(uid))
    return {'response': '1'}


@route('/appscripts/getPreorderNr.php')
def get_preorder_nr(q, base):
    if q.get('cp_id') not in PLACES:
        return {'response': 'false', 'data': []}
    nr = new_nr('P')
    ORDERS[nr] = {'order_nr': nr, 'kind': 'new', 'cp_id': q['cp_id'], 'lines': [], 'status': 'new'}
    return dict(FEES, response='true', data=[{'orderNr': nr}])


def place_new(q, kind):
    order = ORDERS.get(q.get('order_nr', ''))
    if not order or order['status'] != 'new' or order['cp_id'] != q.get('cp_id'):
        return None
    order.update(kind=kind, status='active', user_id=q.get('user_id', ''), cash=q.get('cash', '1'), b_seen='0',
                 lines=parse_lines(q.get('user_order_array'), q.get('user_id', '')))
    return order


@route('/appscripts/sendPreorder.php')
def send_preorder(q, base):
    order = place_new(q, 'P')
    if not order:
        return {'response': 'false'}
    order.update(timer=q.get('timer', '0'), preordertype=q.get('preordertype', '1'), people=q.get('persons', '1'))
    minutes = max(int(order['timer'] or 0), int(PLACES[order['cp_id']]['prep']))
    later(lambda: accept(order, minutes))
    return {'response': 'true'}


@route('/appscripts/sendDelivery.php')
def send_delivery(q, base):
    order = place_new(q, 'D')
    if not order:
        return {'response': 'false'}
    order.update({k: q.get(k, '') for k in ('d_lat', 'd_long', 'et', 'app', 'address', 'phone')})
    later(lambda: accept(order, int(PLACES[order['cp_id']]['delivery_minutes'])))
    return {'response': 'true'}


@route('/appscripts/sendProfile.php')
def send_profile(q, base):
    u = USERS.get(q.get('uniqueid', ''))
    if not u:
        return {'response': '0'}
    u.update({k: q.get(k, '') for k in ('phone', 'address', 'app', 'etaj')})
    return {'response': '1'}


@route('/appscripts/getMainMenu.php')
def get_main_menu(q, base):
    p = PLACES.get(q.get('cp_id', ''))
    if not p:
        return {'data': []}
    info = {k: p[k] for k in ('cp_name', 'cp_address', 'cp_city')}
    return dict(left(ORDERS.get(q.get('order_nr', ''), {})), data=[dict(info, cp_logo_url=p['logo'])])


@route('/appscripts/checkState.php')
def check_state(q, base):
    sess = SESSIONS.get(q.get('user_id', ''))
    if not sess or sess['state'] == '0':
        return {'response': '0', 'data': []}
    return {'response': '1', 'data': [{'state': sess['state'], 'orderNr': sess['order_nr']}]}


def bill(order_nr, uid, grp):  # the lines a user pays: their own, or the whole table's for grp "1"
    order = ORDERS.get(order_nr)
    if not order:
        return None
    people = order.get('people') or str(max(1, sum(s['order_nr'] == order_nr for s in SESSIONS.values())))
    return dict(FEES, data=lines_of(order, None if grp == '1' else uid), people=people)


@route('/appscripts/getMyOrder.php')
def get_my_order(q, base):
    return bill(q.get('order_nr', ''), q.get('user_id', ''), '0') or {'data': []}


@route('/appscripts/getPayment.php')
def get_payment(q, base):
    return bill(q.get('order_nr', ''), q.get('user_id', ''), q.get('grp', '0')) or {'data': []}


@route('/appscripts/getCardData.php')
def get_card_data(q, base):
    d = json.loads(q.get('getPaymentsData') or '{}').get('data', {})
    answer = bill(d.get('order_nr', ''), d.get('user_id', ''), str(d.get('grp', '0')))
    return dict(answer, response='1') if answer else {'response': '0', 'data': []}


@route('/appscripts/billRequest.php')
def bill_request(q, base):
    uid = q.get('user_id', '')
    sess = SESSIONS.get(uid)
    if not sess or sess['order_nr'] != q.get('order_nr'):
        return {'response': '0'}
    sess.update(state='3', inv=q.get('inv', '0'), csh=q.get('csh', '0'), grp=q.get('grp', '0'))
    later(lambda: bill_ready(uid))
    return {'response': '1'}


@route('/appscripts/textRequest.php')
def text_request(q, base):
    REQUESTS.append({'tkn': q.get('tkn', ''), 'message': q.get('message', ''), 'time': time.time()})
    return {'response': '1'}


@route('/appscripts/checkoutSession.php')
def checkout_session(q, base):
    return {'response': '1' if close_session(q.get('user_id', ''), 'checkout') else '0'}


@route('/appscripts/checkout.php')
def checkout(q, base):
    return checkout_session(q, base)


@route('/appscripts/closeProceed.php')
def close_proceed(q, base):
    return {'response': '1' if close_session(q.get('user_id', ''), 'cash') else '0'}


@route('/appscripts/terminateSession.php')
def terminate_session(q, base):
    sess = SESSIONS.get(q.get('user_id', ''))
    if sess:
        sess['grp'] = q.get('grp', sess.get('grp', '0'))
    return {'response': '1' if close_session(q.get('user_id', ''), 'card') else '0'}


@route('/appscripts/rateCompany.php')
def rate_company(q, base):
    p = PLACES.get(q.get('cp_id', ''))
    if not p:
        return {'response': '0'}
    RATINGS.append({k: q.get(k, '') for k in ('cp_id', 'user_id', 'score', 'message')})
    p['cp_stats'] = str(int(p['cp_stats']) + 1)
    return {'response': '1'}


def in_city(q):
    city = q.get('city', '').strip().lower()
    found = [p for p in PLACES.values() if city and p['cp_city'].lower() == city]
    return found or list(PLACES.values())  # an empty or unknown city: every place


@route('/appscripts/getPlaces.php')
def get_places(q, base):
    return {'response': '1', 'data': [place_info(p, base) for p in in_city(q)]}


@route('/appscripts/getFilters.php')
def get_filters(q, base):
    return {'response': '1', 'data': [{'filter': f} for f in SEED['filters']]}


@route('/appscripts/getMnd.php')
def get_mnd(q, base):
    out = []
    for p in in_city(q):
        items = [item_info(ITEMS[it['it_id']], base) for m in p['menus'] if m['menu_name'] == 'mnd' for it in m['items']]
        if items:
            out.append(dict(place_info(p, base), items=items))
    return {'response': '1', 'data': out}


@route('/appscripts/getTables.php')
def get_tables(q, base):
    busy = {s['tkn'] for s in SESSIONS.values()}
    return {'response': '1', 'data': [{'tb_nr': t['tb_nr'], 'busy': '1' if t['tkn'] in busy else '0'}
                                      for t in TABLES.values() if t['cp_id'] == q.get('cp_id')]}


def pre_or_delivery(q, kind):
    order = ORDERS.get(q.get('order_nr', ''))
    if not order or order['kind'] != kind or not order['lines']:
        return None
    p = PLACES[order['cp_id']]
    return dict(FEES, **left(order), response='true', b_seen=order['b_seen'], cash=order['cash'], deliveryFees=p['deliveryFees'],
                items=lines_of(order), cp_info=[{k: p[k] for k in ('cp_name', 'cp_address', 'cp_phone', 'cp_lat', 'cp_long')}])


@route('/appscripts/getPreorderActivity.php')
def get_preorder_activity(q, base):
    return pre_or_delivery(q, 'P') or {'response': 'false'}


@route('/appscripts/getDelivery.php')
def get_delivery(q, base):
    answer = pre_or_delivery(q, 'D')
    if not answer:
        return {'response': 'false'}
    order = ORDERS[q['order_nr']]
    if not order.get('ready'):  # not accepted yet: no time to count down
        answer.update(m='', s='')
    for line in answer['items']:
        line.update(d_lat=order['d_lat'], d_long=order['d_long'])
    return answer


@route('/appscripts/getPreorderNotif.php')
def get_preorder_notif(q, base):
    order = ORDERS.get(q.get('order_nr', ''))
    if not order or order['status'] != 'proposal':
        return {'response': '0', 'data': []}
    return {'response': '1', 'data': [dict(order['proposal'], cp_name=PLACES[order['cp_id']]['cp_name'])]}


def answer_proposal(q, accepted):
    order = ORDERS.get(q.get('order_nr', ''))
    if not order or order['status'] != 'proposal' or order['user_id'] != q.get('user_id'):
        return {'response': '0'}
    if accepted:
        order.update(status='active', timer=order['proposal']['arrival_time'])
        accept(order, int(order['timer']))
    else:
        order['status'] = 'cancelled'
    return {'response': '1'}


@route('/appscripts/acceptExtraPreorder.php')
def accept_extra_preorder(q, base):
    return answer_proposal(q, True)


@route('/appscripts/declineExtraPreorder.php')
def decline_extra_preorder(q, base):
    return answer_proposal(q, False)


@route('/appscripts/closeInstantOrderNotif.php')
def close_instant_order_notif(q, base):
    order = user_order(q.get('user_id', ''), 'P', ('ready',))
    if order:
        order['status'] = 'done'
    return {'response': '1' if order else '0'}


@route('/appscripts/closeDelivery.php')
def close_delivery(q, base):
    order = user_order(q.get('user_id', ''), 'D', ('active',))
    if order:
        order['status'] = 'closed'
    return {'response': '1' if order else '0'}


def wallet_request(q, field):
    d = json.loads(q.get(field) or '{}').get('data', {})
    return d, USERS.get(d.get('uniqueid', ''))


@route('/appscripts/fintech/getBalance.php')
def get_balance(q, base):
    d, u = wallet_request(q, 'balanceData')
    return {'response': '1', 'balance': '%.2f' % u['balance']} if u else {'response': '0'}


@route('/appscripts/fintech/addFunds.php')
def add_funds(q, base):  # billing: no deposit can be paid here, so it is answered unpaid and credits nothing
    return {'response': '0'}


@route('/appscripts/fintech/stripe/pay.php')
def pay(q, base):
    d, u = wallet_request(q, 'payment_info')
    if not u or not str(d.get('amount', '')).isdigit():
        return {'response': '0'}
    amount = int(d['amount']) / 100.0  # the app sends the amount in cents
    if u['balance'] + 1e-9 < amount:
        return {'response': '2'}
    u['balance'] -= amount
    PAYMENTS.append({'uniqueid': u['uniqueid'], 'orderNr': d.get('orderNr', ''), 'type': d.get('transaction_type', ''),
                     'amount': '%.2f' % amount, 'currency': d.get('currency', ''), 'time': time.strftime('%Y-%m-%d %H:%M'),
                     'garvirex_fees': d.get('garvirex_fees', '')})
    return {'response': '1'}


def page(title, body):
    return ('<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">'
            '<title>%s</title></head><body><h1>%s</h1>%s</body></html>' % (title, title, body)).encode('utf-8'), 'text/html; charset=utf-8'


@route('/appscripts/fintech/getClientTransactions.php')
def transactions(q, base):
    rows = ''.join('<tr><td>%s</td><td>%s</td><td>%s</td><td>%s %s</td></tr>' % tuple(html.escape(t[k]) for k in
                   ('time', 'type', 'orderNr', 'amount', 'currency')) for t in PAYMENTS if t['uniqueid'] == q.get('uniqueid'))
    return page('Transactions', '<table><tr><th>Date</th><th>Type</th><th>Order</th><th>Amount</th></tr>%s</table>' % rows
                if rows else '<p>No card payments yet.</p>')


PAGES = {'terms': 'Terms and conditions', 'privacy': 'Privacy policy', 'help': 'Help center', 'blog': 'Blog'}


def distance_m(a, b):
    la1, lo1, la2, lo2 = map(math.radians, a + b)
    h = math.sin((la2 - la1) / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin((lo2 - lo1) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(h))


def polyline(points):  # Google's encoded polyline format
    out, prev = [], (0, 0)
    for point in points:
        cur = tuple(int(round(v * 1e5)) for v in point)
        for v in (cur[0] - prev[0], cur[1] - prev[1]):
            v = ~(v << 1) if v < 0 else v << 1
            while v >= 0x20:
                out.append(chr((0x20 | (v & 0x1f)) + 63))
                v >>= 5
            out.append(chr(v + 63))
        prev = cur
    return ''.join(out)


@route('/maps/api/directions/json')
def directions(q, base):
    try:
        a, b = [tuple(float(v) for v in q[k].split(',')) for k in ('origin', 'destination')]
    except (KeyError, ValueError):
        return {'status': 'INVALID_REQUEST', 'routes': []}
    metres = distance_m(a, b)
    seconds = int(metres / (30 / 3.6))  # 30 km/h through town
    dist_text = '%d m' % metres if metres < 1000 else '%.1f km' % (metres / 1000)
    leg = {'distance': {'text': dist_text, 'value': int(metres)},
           'duration': {'text': '%d min%s' % (max(1, seconds // 60), 's' if seconds >= 120 else ''), 'value': seconds},
           'start_location': {'lat': a[0], 'lng': a[1]}, 'end_location': {'lat': b[0], 'lng': b[1]}, 'steps': []}
    return {'status': 'OK', 'routes': [{'summary': 'Straight route', 'legs': [leg], 'overview_polyline': {'points': polyline([a, b])}}]}


def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = (b'\x00' + bytes(rgb) * width) * height
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def staff(path, q):
    order = ORDERS.get(q.get('order_nr', ''))
    if path == 'data':
        return {'users': USERS, 'orders': ORDERS, 'sessions': SESSIONS, 'ratings': RATINGS, 'requests': REQUESTS,
                'payments': PAYMENTS, 'places': {k: {'cp_stats': p['cp_stats']} for k, p in PLACES.items()}}
    if path == 'reset':  # back to the seed: no devices, orders, sessions, ratings or payments
        for kept in (USERS, ORDERS, SESSIONS):
            kept.clear()
        for kept in (RATINGS, REQUESTS, PAYMENTS, PENDING):
            del kept[:]
        for cp_id, seeded in EDITED.items():
            PLACES[cp_id].update(seeded)
        EDITED.clear()
    elif path == 'place' and q.get('cp_id') in PLACES:
        EDITED.setdefault(q['cp_id'], dict(PLACES[q['cp_id']]))
        PLACES[q['cp_id']].update({k: ([i for i in v.split(',') if i] if k == 'images' else v) for k, v in q.items() if k != 'cp_id'})
    elif path == 'state' and q.get('user_id') in SESSIONS and q.get('state') in list('123456'):
        sess = SESSIONS[q['user_id']]
        sess['state'] = q['state']
        order = ORDERS[sess['order_nr']]
        if q['state'] == '2' and not order.get('ready'):
            order['ready'] = time.time() + 60 * int(PLACES[sess['cp_id']]['prep'])
    elif path == 'propose' and order and order['kind'] == 'P' and order['status'] == 'active' and q.get('arrival_time', '').isdigit():
        order.update(status='proposal', proposal={'arrival_time': q['arrival_time'], 'type': q.get('type', '0')})
    elif path == 'takeaway_ready' and order and order['kind'] == 'P' and order['status'] == 'active':
        order['status'] = 'ready'
    elif path == 'delivery' and order and order['kind'] == 'D' and order['status'] == 'active' and q.get('m', '0').isdigit():
        order['b_seen'] = q.get('b_seen', '1')
        order['ready'] = time.time() + 60 * int(q['m']) if 'm' in q else None
    else:
        return {'response': '0'}
    return {'response': '1'}


class Handler(BaseHTTPRequestHandler):
    def parse_request(self):  # the app puts some values into URLs unencoded (a city with a space)
        words = self.raw_requestline.rstrip(b'\r\n').split(b' ')
        if len(words) > 3:
            self.raw_requestline = b' '.join([words[0], b'%20'.join(words[1:-1]), words[-1]]) + b'\r\n'
        return super().parse_request()

    def do_GET(self):
        self.handle_request(b'')

    def do_POST(self):
        self.handle_request(self.rfile.read(int(self.headers.get('Content-Length') or 0)))

    def handle_request(self, body):
        url = urlsplit(self.path)
        q = dict(parse_qsl(url.query, keep_blank_values=True))
        q.update(parse_qsl(body.decode('utf-8', 'replace'), keep_blank_values=True))
        base = 'http://%s/' % (self.headers.get('Host') or '127.0.0.1:%d' % self.server.server_address[1])
        path, status = url.path, 200
        with LOCK:
            tick()
            if path in R:
                answer = R[path](q, base)
            elif path.startswith('/staff/'):
                answer = staff(path[7:], q)
            elif path.startswith('/pages/') and path[7:].split('.')[0] in PAGES:
                answer = page(PAGES[path[7:].split('.')[0]], '<p>This page stands in for the service\'s %s.</p>'
                              % PAGES[path[7:].split('.')[0]].lower())
            elif path == '/maps/api/staticmap':
                answer = png(400, 200, (222, 226, 228)), 'image/png'
            elif path.lower().endswith(('.png', '.jpg', '.jpeg', '.gif')):
                answer = png(64, 64, (200 - zlib.crc32(path.encode()) % 80, 170, 150)), 'image/png'
            elif path == '/shutdown':
                threading.Thread(target=self.server.shutdown).start()
                answer = {'response': '1'}
            else:
                answer, status = {'response': '0', 'error': 'unknown path'}, 404
        data, ctype = answer if isinstance(answer, tuple) else (json.dumps(answer).encode('utf-8'), 'application/json; charset=utf-8')
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.send_header('Cache-Control', 'no-store')
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


def main():
    global DELAY
    args = sys.argv[1:]
    if '--delay' in args:
        i = args.index('--delay')
        DELAY = float(args[i + 1])
        del args[i:i + 2]
    server = ThreadingHTTPServer(('127.0.0.1', int(args[0]) if args else 8080), Handler)
    server.daemon_threads = True
    stop = lambda *a: threading.Thread(target=server.shutdown).start()
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    parent = os.getppid()

    def watch_parent():
        while os.getppid() == parent:
            time.sleep(1)
        server.shutdown()
    threading.Thread(target=watch_parent, daemon=True).start()
    print('backend replacement on http://127.0.0.1:%d/' % server.server_address[1], flush=True)
    server.serve_forever()
    server.server_close()


if __name__ == '__main__':
    main()
