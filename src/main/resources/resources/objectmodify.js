/* Object modifier page: pick objects, change them by script actions, delete them, saved settings */
const ACTION_KEYS = ['objclass', 'attr', 'action', 'filter', 'script', 'reinforcedelay'];

function value(id) {
    return document.getElementById(id).value;
}

function modify(body) {
    body.connection = parseInt(value('conn'), 10);
    return call('PUT', '/ObjectModify', body);
}

function addAction(a) {
    const tr = document.getElementById('actions').insertRow();
    ACTION_KEYS.forEach(k => {
        let input;
        if (k === 'action') {
            input = el('select');
            ['add', 'replaceall', 'del', 'replace', 'reinforce'].forEach(o => input.appendChild(el('option', o)));
        } else {
            input = el('input');
        }
        input.dataset.key = k;
        input.value = a[k] || (k === 'action' ? 'add' : k === 'reinforcedelay' ? '1000' : '');
        tr.insertCell().appendChild(input);
    });
    tr.insertCell().appendChild(el('button', 'Remove')).onclick = () => tr.remove();
}

function actions() {
    return [...document.querySelectorAll('#actions tr')].slice(1).map(tr => {
        const a = {};
        tr.querySelectorAll('[data-key]').forEach(i => a[i.dataset.key] = i.value);
        return a;
    });
}

function settings() {
    return { connection: parseInt(value('conn'), 10), basedn: value('basedn'), filter: value('filter'),
        dns: value('dns'), actions: actions() };
}

async function run(operation) {
    document.getElementById('check').textContent = await modify({ operation: operation, dns: value('dns'), actions: actions() });
    setTimeout(() => { showLog(); showMessages(); }, 1500);
}

async function find() {
    const answer = await modify({ operation: 'getdns', scope: parseInt(value('scope'), 10), basedn: value('basedn'), filter: value('filter') });
    if (!answer.startsWith('{')) return alert(answer);
    document.getElementById('dns').value = JSON.parse(answer).data.flatMap(Object.keys).join('\n');
}

async function showLog() {
    document.getElementById('log').textContent = await call('GET', '/ObjectModify');
}

async function showSettings() {
    const rows = JSON.parse(await call('GET', '/ObjectModifySettings'));
    const t = table(rows.map(r => [r[1], r[2], r[3]]), ['id', 'name', 'changed']);
    rows.forEach((r, i) => {
        const cell = t.rows[i + 1].insertCell();
        cell.appendChild(el('button', 'Load')).onclick = async () => {
            const s = JSON.parse(await call('OPTIONS', '/ObjectModifySettings/' + r[1]));
            ['basedn', 'filter', 'dns', 'savename'].forEach(k => document.getElementById(k).value = s[k] || '');
            document.querySelectorAll('#actions tr:not(:first-child)').forEach(tr => tr.remove());
            (s.actions || []).forEach(addAction);
        };
        cell.appendChild(el('button', 'Update')).onclick = async () => {
            const s = settings();
            s.savename = r[2];
            await call('PUT', '/ObjectModifySettings/' + r[1], s);
            showSettings();
        };
        cell.appendChild(el('button', 'Delete')).onclick = async () => { await call('DELETE', '/ObjectModifySettings/' + r[1]); showSettings(); };
    });
    document.getElementById('settings').replaceChildren(t);
}

ready.then(async () => {
    fillSelect(document.getElementById('conn'), JSON.parse(await call('GET', '/getList/11')));
    const check = async op => document.getElementById('check').textContent =
        op + ': ' + await modify({ operation: op, basedn: value('basedn'), filter: value('filter') });
    document.getElementById('checkdn').onclick = () => check('checkdn');
    document.getElementById('checkfilter').onclick = () => check('checkfilter');
    document.getElementById('find').onclick = find;
    document.getElementById('addAction').onclick = () => addAction({});
    document.getElementById('dryrun').onclick = () => run('dryrun');
    document.getElementById('run').onclick = () => run('run');
    document.getElementById('delete').onclick = () => { if (confirm('Delete these entries?')) run('delete'); };
    document.getElementById('showLog').onclick = showLog;
    document.getElementById('clearLog').onclick = async () => { await call('DELETE', '/ObjectModify'); showLog(); };
    document.getElementById('saveSettings').onclick = async () => {
        const s = settings();
        s.savename = value('savename');
        await call('POST', '/ObjectModifySettings', s);
        showSettings();
    };
    addAction({});
    showSettings();
    showLog();
});
