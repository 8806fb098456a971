/* Acceptance documents page: a template's questions, the data to fill in, generate the workbook */

async function questions() {
    const q = JSON.parse(await call('PUT', '/Accept', { operation: 'getform', form: document.getElementById('template').value }));
    const t = document.getElementById('form');
    t.replaceChildren();
    Object.entries(q).forEach(([tag, question]) => {
        const tr = t.insertRow();
        tr.insertCell().textContent = question;
        const input = tr.insertCell().appendChild(el('input'));
        input.id = 'fb_' + tag;
    });
    showLog();
}

async function generate() {
    const kind = document.getElementById('kind').value;
    const body = { operation: kind, form: document.getElementById('template').value,
        formdata: [...document.querySelectorAll('#form input')].map(i => ({ id: i.id, value: i.value })) };
    if (kind === 'generatedriver') body.selection = parseInt(document.getElementById('driver').value, 10);
    if (kind === 'generateworkflow') {
        body.selection = [...document.getElementById('workflows').selectedOptions].map(o => parseInt(o.value, 10));
    }
    await call('PUT', '/Accept', body);
    showMessages();
    showLog();
}

async function showLog() {
    document.getElementById('log').textContent = await call('GET', '/Accept');
}

ready.then(async () => {
    fillSelect(document.getElementById('template'), JSON.parse(await call('OPTIONS', '/Accept')));
    fillSelect(document.getElementById('driver'), JSON.parse(await call('GET', '/getList/3')));
    fillSelect(document.getElementById('workflows'), JSON.parse(await call('GET', '/getList/12')));
    document.getElementById('questions').onclick = questions;
    document.getElementById('generate').onclick = generate;
    document.getElementById('showLog').onclick = showLog;
    document.getElementById('clearLog').onclick = async () => { await call('DELETE', '/Accept'); showLog(); };
    showLog();
});
